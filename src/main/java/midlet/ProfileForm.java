/*
 * Shows and edits the user's profile as an MIDP form. buildForm fills each item from app.settings,
 * and saveProfile reads the items back into the same settings, using the same encodings for birth
 * date, height, phone and goal bits. The Save command checks the nick and birth year before saving
 * and then switches screens. In setup mode a save also marks the account paid and picks the next
 * screen by whether an address exists. Photo commands save first, then delete, choose or capture a
 * photo. New image data arrives in onData, which stores it and rebuilds the form through refresh,
 * and alert answers reach handleCommand by tag.
 */
package midlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ProfileForm extends Form
        implements CommandListener, ItemCommandListener, DataListener, AlertListener {

    /**
     * Created only when null, so it is kept across refresh: a rebuild re-appends the same field
     * with whatever text it holds instead of reloading the nick from settings.
     */
    private TextField nickField;
    private ChoiceGroup genderGroup;
    private DateField birthDateField;
    private TextField heightField;
    private ChoiceGroup eyeColorGroup;
    private ChoiceGroup hairColorGroup;
    private ChoiceGroup educationGroup;
    private ChoiceGroup goalGroup;
    private TextField descriptionField;
    private TextField interestsField;
    private TextField cityField;
    private TextField phoneField;
    private ImageItem photoItem;
    private StringItem noteItem;
    private StringItem loginItem;

    private AlertDialog requiredAlert;
    private AlertDialog ageErrorAlert;
    private AlertDialog ageErrorAlertSetup;
    private AlertDialog saveConfirmAlert;
    private AlertDialog savedAlert;
    private AlertDialog emptyPhoneAlert;

    private int[] hairColorFlags = new int[6];
    private int[] educationFlags = new int[9];

    private Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
    private Command saveCommand = new Command("Zapisz", Command.OK, 1);
    private Command changePhotoCommand = new Command("Zmień zdjęcie", Command.ITEM, 1);
    private Command deletePhotoCommand = new Command("Usuń zdjęcie", Command.ITEM, 3);
    private Command takePhotoCommand = new Command("Zrób zdjęcie", Command.ITEM, 2);

    /**
     * Static, so these flags are shared by every ProfileForm instance. commandAction recomputes
     * nickFilled and birthDateValid on each Save before reading them, and saveAllowed, which
     * starts true, is part of the Save condition.
     */
    private static boolean nickFilled = false;
    private static boolean birthDateValid = false;
    private static boolean saveAllowed = true;

    /**
     * True for first-time setup: the date picker starts at the current date, only Save is offered,
     * and a passing Save also marks the account paid and chooses the next screen by address.
     */
    private boolean setupMode;
    private AppController app;

    public ProfileForm(AppController app, boolean setupMode) {
        super("Mój Profil");
        this.app = app;
        this.setupMode = setupMode;
        buildForm(setupMode);
    }

    private void buildForm(boolean setupMode) {
        noteItem = new StringItem("* - obowiązkowe pola", null);
        append(noteItem);

        if (nickField == null) {
            nickField = new TextField("* Nick", null, 15, TextField.ANY);
            // The stored nick is shown unless the settings are free and also have an empty
            // address; in that case the field starts blank.
            if (!app.settings.isFree() || !app.settings.isEmptyAddress())
                nickField.setString(app.settings.getDisplayName());
        }
        append(nickField);

        genderGroup = new ChoiceGroup("* Płeć", Choice.EXCLUSIVE,
                new String[]{"Kobieta", "Mężczyzna"}, null);
        // Index 1 is male and 0 female; saveProfile maps index 0 back to setMale(false) and any
        // other index to true.
        if (app.settings.isMale())
            genderGroup.setSelectedIndex(1, true);
        else if (!app.settings.isMale())
            genderGroup.setSelectedIndex(0, true);
        append(genderGroup);

        birthDateField = new DateField("* Data urodzenia", DateField.DATE);
        // Birth date is kept in three settings: birthMonth holds the month 1-12, birthDay holds the
        // day and birthYear holds the full year. saveProfile writes them back the same way.
        String monthStr = String.valueOf(app.settings.getBirthMonth());
        String dayStr = String.valueOf(app.settings.getBirthDay());
        String yearStr = String.valueOf(app.settings.getBirthYear());

        // In setup mode the stored date is not read and the picker starts at the current date.
        if (setupMode) {
            Date today = new Date();
            today.getTime();
            birthDateField.setDate(today);
        } else {
            int month = 0;
            // getInstance starts from the current moment, so only year, month and day are replaced
            // and the time of day stays current. A month string outside 1-12 leaves month at 0,
            // January; for example birthMonth 3 gives Calendar month 2, March.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(yearStr));
            if (monthStr.equals("1")) month = 0;
            else if (monthStr.equals("2")) month = 1;
            else if (monthStr.equals("3")) month = 2;
            else if (monthStr.equals("4")) month = 3;
            else if (monthStr.equals("5")) month = 4;
            else if (monthStr.equals("6")) month = 5;
            else if (monthStr.equals("7")) month = 6;
            else if (monthStr.equals("8")) month = 7;
            else if (monthStr.equals("9")) month = 8;
            else if (monthStr.equals("10")) month = 9;
            else if (monthStr.equals("11")) month = 10;
            else if (monthStr.equals("12")) month = 11;
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayStr));
            Date birthDate = cal.getTime();
            birthDateField.setDate(birthDate);
        }
        append(birthDateField);

        // Height 0 means unset and shows as an empty field, and saveProfile stores 0 again when
        // the field is left empty. The field takes up to three digits.
        heightField = new TextField("Wzrost", null, 3, TextField.NUMERIC);
        String heightStr = String.valueOf(app.settings.getHeight());
        if (heightStr.equals("0"))
            heightField.setString("");
        else
            heightField.setString(heightStr);
        append(heightField);

        eyeColorGroup = new ChoiceGroup("Kolor oczu", Choice.POPUP,
                new String[]{"Inne", "Brązowe", "Niebieskie", "Zielone", "Czarne", "Piwne", "Szare"}, null);
        // The stored byte is used directly as the choice index, so it must lie in 0-6 for the
        // seven colours, or setSelectedIndex throws IndexOutOfBoundsException.
        byte eyeColor = app.settings.getEyeColor();
        eyeColorGroup.setSelectedIndex(eyeColor, true);
        append(eyeColorGroup);

        hairColorGroup = new ChoiceGroup("Kolor włosów", Choice.POPUP,
                new String[]{"Inne", "Blond", "Brąz", "Czarne", "Rude", "Siwe"}, null);
        // Same direct index as eye colour, here 0-5 for six choices.
        byte hairColor = app.settings.getHairColor();
        hairColorGroup.setSelectedIndex(hairColor, true);
        append(hairColorGroup);

        educationGroup = new ChoiceGroup("Wykształcenie", Choice.POPUP,
                new String[]{"Inne", "Podstawowe niepełne", "Podstawowe",
                        "Zawodowe niepełne", "Zawodowe", "Średnie niepełne",
                        "Średnie", "Wyższe niepełne", "Wyższe"}, null);
        // Same direct index, here 0-8 for nine choices.
        byte education = app.settings.getEducation();
        educationGroup.setSelectedIndex(education, true);
        append(educationGroup);

        descriptionField = new TextField("Opis:", null, 200, TextField.ANY);
        descriptionField.setString(app.settings.getDescription());
        append(descriptionField);

        interestsField = new TextField("Zainteresowania:", null, 200, TextField.ANY);
        // Interests are text type 1, the same type saveProfile writes with setText.
        interestsField.setString(app.settings.getTextOfType((byte) 1));
        append(interestsField);

        cityField = new TextField("Miasto:", null, 20, TextField.ANY);
        if (app.settings.getCity() != null)
            cityField.setString(app.settings.getCity());
        append(cityField);

        // A failure while building the photo is printed, and the photo item is appended without
        // an image, so its commands still change or delete the photo.
        try {
            if (app.settings.getImage() != null) {
                // A stored photo is scaled to fit the form with 10 pixels of width and 20 of
                // height to spare.
                Image img = ImageResources.scaleToFit(app.settings.getImage(), getWidth() - 10, getHeight() - 20);
                photoItem = new ImageItem("Zdjęcie", img, Item.LAYOUT_LEFT, "Zdjęcie");
                append(photoItem);
            } else {
                Image img = app.imageResources.getUserIcon();
                // Without a user icon, a label is drawn instead: the mutable image is sized to the
                // text's width and the font height, and the text is drawn black with its
                // bottom-left at the image's bottom-left corner.
                if (img == null) {
                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
                    String text = "Ustaw zdjęcie";
                    int w = font.stringWidth(text);
                    int h = font.getHeight();
                    img = Image.createImage(w, h);
                    Graphics g = img.getGraphics();
                    g.setColor(0);
                    g.setFont(font);
                    g.drawString(text, 0, img.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                // Image.createImage(Image) gives an immutable copy, so the item is built from a
                // copy of either the icon or the drawn label.
                photoItem = new ImageItem("Zdjęcie", Image.createImage(img), Item.LAYOUT_LEFT, "Zdjęcie");
                append(photoItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            photoItem = new ImageItem("Zdjęcie", null, Item.LAYOUT_LEFT, "Zdjęcie");
            append(photoItem);
        }

        phoneField = new TextField("Nr telefonu", null, 9, TextField.NUMERIC);
        // Phone 0 means none and leaves the field empty. The field holds up to nine digits, and
        // saveProfile stores "0" when it is empty.
        String phoneStr = Long.toString(app.settings.getPhoneNumber());
        if (!phoneStr.equals("0"))
            phoneField.setString(phoneStr);
        append(phoneField);

        goalGroup = new ChoiceGroup("Cel kontaktu", Choice.MULTIPLE,
                new String[]{"Znajomość", "Przyjaźń", "Randka", "Związek"}, null);
        // Goal bits 1, 2, 4 and 8 select choices 0 to 3; for example a stored goals value of 5
        // ticks Znajomość and Randka.
        if (app.settings.hasGoal((byte) 1))
            goalGroup.setSelectedIndex(0, true);
        if (app.settings.hasGoal((byte) 2))
            goalGroup.setSelectedIndex(1, true);
        if (app.settings.hasGoal((byte) 4))
            goalGroup.setSelectedIndex(2, true);
        if (app.settings.hasGoal((byte) 8))
            goalGroup.setSelectedIndex(3, true);
        append(goalGroup);

        loginItem = new StringItem("Login", app.settings.getDeviceAddress());
        // The login row is shown only when an address exists.
        if (!app.settings.isEmptyAddress())
            append(loginItem);

        // Each alert gets this form as listener. handleCommand matches the tags Telefon and
        // SaveException, which equal titles set in this class.
        requiredAlert = new AlertDialog("Wypełnij wszystkie pola oznaczone gwiazdką '*'");
        requiredAlert.setTitle("BladDanych");
        requiredAlert.setType(AlertType.ERROR);
        requiredAlert.setModal(true);
        requiredAlert.setListener(this);

        emptyPhoneAlert = new AlertDialog("Pusty numer telefonu oznacza wyłączony moduł Znajomi. Czy na pewno chcesz zostawić numer telefonu pusty?");
        emptyPhoneAlert.setTitle("Telefon");
        emptyPhoneAlert.setType(AlertType.ALARM);
        emptyPhoneAlert.setModal(true);
        emptyPhoneAlert.setListener(this);

        ageErrorAlert = new AlertDialog("Nieprawidłowa data urodzenia!");
        ageErrorAlert.setTitle("BladWieku");
        ageErrorAlert.setType(AlertType.ERROR);
        ageErrorAlert.setModal(true);
        ageErrorAlert.setListener(this);

        ageErrorAlertSetup = new AlertDialog("Nieprawidłowa data urodzenia!");
        ageErrorAlertSetup.setTitle("BladWieku");
        ageErrorAlertSetup.setType(AlertType.ERROR);
        ageErrorAlertSetup.setModal(true);
        ageErrorAlertSetup.setListener(this);

        saveConfirmAlert = new AlertDialog("Czy mam zapisać?");
        saveConfirmAlert.setTitle("Zapisanie");
        saveConfirmAlert.setType(AlertType.ALARM);
        saveConfirmAlert.setModal(true);
        saveConfirmAlert.setListener(this);

        savedAlert = new AlertDialog("Zapisano");
        savedAlert.setTitle("Zapisane");
        savedAlert.setType(AlertType.INFO);
        savedAlert.setModal(true);
        savedAlert.setListener(this);

        // Setup mode offers only Save. refresh always passes false, so a rebuild adds Cancel.
        // Adding a command that is already on the form has no effect, so rebuilding does not
        // duplicate Save or Cancel.
        if (setupMode) {
            addCommand(saveCommand);
        } else {
            addCommand(saveCommand);
            addCommand(cancelCommand);
        }

        // setDefaultCommand adds a command to the item when it is not already there and makes it
        // the default. These three calls therefore attach all three photo commands and leave
        // changePhotoCommand as the default.
        setCommandListener(this);
        photoItem.setItemCommandListener(this);
        photoItem.setDefaultCommand(deletePhotoCommand);
        photoItem.setDefaultCommand(takePhotoCommand);
        photoItem.setDefaultCommand(changePhotoCommand);
    }

    /**
     * Removes every item and rebuilds from settings as outside setup mode, so the date comes from
     * the stored birth date. Callers save first so pending edits are in settings before this
     * rebuild reads them.
     */
    public final void refresh() {
        deleteAll();
        buildForm(false);
    }

    /**
     * Copies every item into app.settings without checking nick or date; commandAction does those
     * checks before calling it. The nick is trimmed, and the other text fields are stored as
     * typed.
     */
    private void saveProfile() {
        app.settings.setDisplayName(nickField.getString().trim());

        if (genderGroup.getSelectedIndex() == 0)
            app.settings.setMale(false);
        else
            app.settings.setMale(true);

        new Date();
        Date birthDate = birthDateField.getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);

        byte day = (byte) cal.get(Calendar.DATE);
        // Month index 0-11 is turned into a two-digit string and parsed back, so the stored month
        // is 1-12; for example index 2 gives "03" and then byte 3.
        int monthIndex = cal.get(Calendar.MONTH);
        String monthStr = "";
        if (monthIndex == 0) monthStr = "01";
        else if (monthIndex == 1) monthStr = "02";
        else if (monthIndex == 2) monthStr = "03";
        else if (monthIndex == 3) monthStr = "04";
        else if (monthIndex == 4) monthStr = "05";
        else if (monthIndex == 5) monthStr = "06";
        else if (monthIndex == 6) monthStr = "07";
        else if (monthIndex == 7) monthStr = "08";
        else if (monthIndex == 8) monthStr = "09";
        else if (monthIndex == 9) monthStr = "10";
        else if (monthIndex == 10) monthStr = "11";
        else if (monthIndex == 11) monthStr = "12";

        byte month = Byte.parseByte(monthStr);
        // The year is cut to a short; for example 2055 becomes 1955 below, while 2049 is kept.
        short year = (short) cal.get(Calendar.YEAR);
        // years 2050-2099 are moved back a century
        if (year > 2049 && year < 2100)
            year = (short) (year - 100);

        // For example, 5 March 1990 is stored as birthDay 5, birthMonth 3 and birthYear 1990,
        // which buildForm reads back.
        app.settings.setBirthDay(day);
        app.settings.setBirthMonth(month);
        app.settings.setBirthYear(year);

        // An empty field stores height 0, the value buildForm shows as empty.
        if (heightField.getString().length() == 0)
            app.settings.setHeight((short) 0);
        else
            app.settings.setHeight(Short.parseShort(heightField.getString()));

        // Goal flags are rebuilt from the four checkboxes with the bits buildForm reads; for
        // example Przyjaźń and Związek give 2 | 8 = 10.
        byte flags = 0;
        if (goalGroup.isSelected(0)) flags = 1;
        if (goalGroup.isSelected(1)) flags = (byte) (flags | 2);
        if (goalGroup.isSelected(2)) flags = (byte) (flags | 4);
        if (goalGroup.isSelected(3)) flags = (byte) (flags | 8);
        app.settings.setGoals(flags);

        // Each index is stored as the same byte value, so buildForm restores the selection on the
        // next rebuild.
        switch (eyeColorGroup.getSelectedIndex()) {
            case 0: app.settings.setEyeColor((byte) 0); break;
            case 1: app.settings.setEyeColor((byte) 1); break;
            case 2: app.settings.setEyeColor((byte) 2); break;
            case 3: app.settings.setEyeColor((byte) 3); break;
            case 4: app.settings.setEyeColor((byte) 4); break;
            case 5: app.settings.setEyeColor((byte) 5); break;
            case 6: app.settings.setEyeColor((byte) 6); break;
        }

        // Stores the index as the hair colour byte and records in hairColorFlags whether that
        // index is selected.
        switch (hairColorGroup.getSelectedIndex()) {
            case 0: app.settings.setHairColor((byte) 0); if (hairColorGroup.isSelected(0)) hairColorFlags[0] = 1; else if (!hairColorGroup.isSelected(0)) hairColorFlags[0] = 0; break;
            case 1: app.settings.setHairColor((byte) 1); if (hairColorGroup.isSelected(1)) hairColorFlags[1] = 1; else if (!hairColorGroup.isSelected(1)) hairColorFlags[1] = 0; break;
            case 2: app.settings.setHairColor((byte) 2); if (hairColorGroup.isSelected(2)) hairColorFlags[2] = 1; else if (!hairColorGroup.isSelected(2)) hairColorFlags[2] = 0; break;
            case 3: app.settings.setHairColor((byte) 3); if (hairColorGroup.isSelected(3)) hairColorFlags[3] = 1; else if (!hairColorGroup.isSelected(3)) hairColorFlags[3] = 0; break;
            case 4: app.settings.setHairColor((byte) 4); if (hairColorGroup.isSelected(4)) hairColorFlags[4] = 1; else if (!hairColorGroup.isSelected(4)) hairColorFlags[4] = 0; break;
            case 5: app.settings.setHairColor((byte) 5); if (hairColorGroup.isSelected(5)) hairColorFlags[5] = 1; else if (!hairColorGroup.isSelected(5)) hairColorFlags[5] = 0; break;
        }

        // Stores the index as the education byte and records in educationFlags whether that index
        // is selected.
        switch (educationGroup.getSelectedIndex()) {
            case 0: app.settings.setEducation((byte) 0); if (educationGroup.isSelected(0)) educationFlags[0] = 1; else if (!educationGroup.isSelected(0)) educationFlags[0] = 0; break;
            case 1: app.settings.setEducation((byte) 1); if (educationGroup.isSelected(1)) educationFlags[1] = 1; else if (!educationGroup.isSelected(1)) educationFlags[1] = 0; break;
            case 2: app.settings.setEducation((byte) 2); if (educationGroup.isSelected(2)) educationFlags[2] = 1; else if (!educationGroup.isSelected(2)) educationFlags[2] = 0; break;
            case 3: app.settings.setEducation((byte) 3); if (educationGroup.isSelected(3)) educationFlags[3] = 1; else if (!educationGroup.isSelected(3)) educationFlags[3] = 0; break;
            case 4: app.settings.setEducation((byte) 4); if (educationGroup.isSelected(4)) educationFlags[4] = 1; else if (!educationGroup.isSelected(4)) educationFlags[4] = 0; break;
            case 5: app.settings.setEducation((byte) 5); if (educationGroup.isSelected(5)) educationFlags[5] = 1; else if (!educationGroup.isSelected(5)) educationFlags[5] = 0; break;
            case 6: app.settings.setEducation((byte) 6); if (educationGroup.isSelected(6)) educationFlags[6] = 1; else if (!educationGroup.isSelected(6)) educationFlags[6] = 0; break;
            case 7: app.settings.setEducation((byte) 7); if (educationGroup.isSelected(7)) educationFlags[7] = 1; else if (!educationGroup.isSelected(7)) educationFlags[7] = 0; break;
            case 8: app.settings.setEducation((byte) 8); if (educationGroup.isSelected(8)) educationFlags[8] = 1; else if (!educationGroup.isSelected(8)) educationFlags[8] = 0; break;
        }

        app.settings.setDescription(descriptionField.getString());
        app.settings.setText((byte) 1, interestsField.getString());
        app.settings.setCity(cityField.getString());
        // A NumberFormatException from setPhone is caught here: an error alert is queued and the
        // save goes on to the remaining steps, so option 1 is still set and records are still
        // refreshed.
        try {
            if (phoneField.getString().equals(""))
                app.settings.setPhone("0");
            else
                app.settings.setPhone(phoneField.getString());
        } catch (NumberFormatException ex) {
            AlertDialog invalidPhoneAlert = new AlertDialog("Nieprawidłowy numer telefonu!");
            invalidPhoneAlert.setTitle("error");
            invalidPhoneAlert.setType(AlertType.ERROR);
            app.alertManager.enqueue(invalidPhoneAlert);
        }

        // Option 1 is set on every save. Records are refreshed only when a protocol client exists.
        app.settings.setOption((byte) 1, true);
        if (app.protocolClient != null)
            app.protocolClient.refreshRecords();
    }

    /**
     * Handles Save and Cancel from the form. Save checks the nick first and the birth year second,
     * and queues the alert for the first check that fails. Only when both pass does it save and
     * switch screens. Any exception is shown in a SaveException alert, whose answer returns to the
     * main screen through handleCommand.
     */
    @Override
    public final void commandAction(Command cmd, Displayable d) {
        try {
            if (cmd == saveCommand) {
                int birthYear;
                // Only an empty string fails. A nick of spaces has a non-zero length and passes,
                // and saveProfile then stores it trimmed.
                if (nickField.getString().length() == 0) {
                    nickFilled = false;
                } else {
                    nickFilled = true;
                }

                new Date();
                Date birthDate = birthDateField.getDate();
                Calendar cal = Calendar.getInstance();
                cal.setTime(birthDate);
                // The birth year gets the same 2050-2099 shift as saveProfile, so the check matches
                // what is stored. For example, 2060 becomes 1960 and passes, while 2008 fails.
                birthYear = cal.get(Calendar.YEAR);
                if (birthYear > 2049 && birthYear < 2100)
                    birthYear -= 100;

                // The accepted range after the shift is 1950 to 2007 inclusive; for example 1949
                // and 2008 both fail.
                if (birthYear > 2007 || birthYear < 1950) {
                    birthDateValid = false;
                } else {
                    birthDateValid = true;
                }

                if (!nickFilled) {
                    app.alertManager.enqueue(requiredAlert);
                } else if (!birthDateValid) {
                    // Both dialogs carry the same message; setup mode simply uses its own
                    // instance.
                    if (setupMode)
                        app.alertManager.enqueue(ageErrorAlertSetup);
                    else
                        app.alertManager.enqueue(ageErrorAlert);
                } else if (birthDateValid && nickFilled && saveAllowed) {
                    // In setup mode the account is also marked paid. With an address the app goes
                    // to the main screen and, when XMPP callbacks exist, reports status 0. Without
                    // an address it opens AccountMenu.
                    if (setupMode) {
                        saveProfile();
                        app.settings.markPaid();
                        if (!app.settings.isEmptyAddress()) {
                            app.display.setScreen(app.mainScreen);
                            if (app.xmppCallbacks != null)
                                app.xmppCallbacks.onStatusChange((byte) 0);
                        } else {
                            app.display.setScreen(new AccountMenu(app));
                        }
                    } else {
                        saveProfile();
                        app.display.setScreen(app.mainScreen);
                    }
                }
            }

            if (cmd == cancelCommand) {
                app.display.setScreen(app.mainScreen);
            }
        } catch (Exception e) {
            // The exception text is added to the message, and the SaveException title is the tag
            // handleCommand answers by returning to the main screen.
            AlertDialog errorAlert = new AlertDialog("Błąd przy zapisie opcji. Skontaktuj się z pomocą techniczną: " + e.toString());
            errorAlert.setType(AlertType.ERROR);
            errorAlert.setModal(true);
            errorAlert.setTitle("SaveException");
            errorAlert.setListener(this);
            app.alertManager.enqueue(errorAlert);
            e.printStackTrace();
        }
    }

    /**
     * A null tag is ignored. A "Telefon" yes runs the same save and navigation as setup mode,
     * except that the xmppCallbacks state is not reset.
     */
    public final void handleCommand(String tag, Command cmd) {
        if (tag == null) return;

        if (tag.equals("Telefon")) {
            // Only the yes answer saves and navigates; any other command on the Telefon alert does
            // nothing here.
            if (cmd.equals(AlertDialog.yesCommand)) {
                saveProfile();
                app.settings.markPaid();
                if (!app.settings.isEmptyAddress())
                    app.display.setScreen(app.mainScreen);
                else
                    app.display.setScreen(new AccountMenu(app));
            }
        } else if (tag.equals("SaveException")) {
            app.display.setScreen(app.mainScreen);
        }
    }

    /**
     * Every photo command calls saveProfile first, so the current item values are in settings
     * before the photo changes and before any rebuild that follows.
     */
    @Override
    public final void commandAction(Command cmd, Item item) {
        // After the image is cleared, refresh rebuilds the form, which then shows the user icon or
        // the drawn "Ustaw zdjęcie" label.
        if (cmd == deletePhotoCommand) {
            saveProfile();
            app.settings.clearImage();
            AlertDialog deletedAlert = new AlertDialog("Zdjęcie zostało usunięte!");
            deletedAlert.setType(AlertType.CONFIRMATION);
            deletedAlert.setListener(this);
            app.alertManager.enqueue(deletedAlert);
            refresh();
            return;
        }

        // PhotoChooser is given this form. If building or showing it throws, an error alert is
        // queued and the exception text is logged.
        if (cmd == changePhotoCommand) {
            saveProfile();
            try {
                app.display.setScreen(new PhotoChooser(app, this));
            } catch (Exception ex) {
                AlertDialog errorAlert = new AlertDialog("Nie można odczytać danych!");
                errorAlert.setType(AlertType.ERROR);
                app.alertManager.enqueue(errorAlert);
                app.log(ex.toString());
            }
            return;
        }

        // CameraForm is given this form, which implements DataListener through onData and
        // onFailed.
        if (cmd == takePhotoCommand) {
            saveProfile();
            new CameraForm(this);
        }
    }

    /**
     * Only queues a modal error alert; settings and items are left as they were.
     */
    public final void onFailed() {
        AlertDialog cameraErrorAlert = new AlertDialog("Nie można zrobić zdjęcia!");
        cameraErrorAlert.setType(AlertType.ERROR);
        cameraErrorAlert.setModal(true);
        app.alertManager.enqueue(cameraErrorAlert);
    }

    /**
     * Stores the bytes as a jpg image and sends the settings when a protocol client exists. It
     * then rebuilds so that buildForm scales and shows the new photo.
     */
    public final void onData(byte[] data) {
        app.settings.setImageData(data, "jpg");
        if (app.protocolClient != null)
            app.protocolClient.sendSettings();
        refresh();
    }
}
