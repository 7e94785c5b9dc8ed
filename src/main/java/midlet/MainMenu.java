/*
 * Builds the application's paged home menu from TextLabel2 items and reacts to what the user
 * picks. The constructor loads icons, creates items according to the settings flags and groups
 * them into MenuLayout pages passed to setPages, with itself as listener. onItemSelected compares
 * the chosen item with the stored fields and either switches the display to another screen or
 * queues an AlertDialog. Dialogs that need an answer carry a title, which handleCommand uses as
 * its key. drawBadge, refreshGgBadge and clearGgCounter redraw a page icon with a counter, and run
 * is queued through callSerially after the minimize warning.
 */
package midlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Home screen made of up to three pages: settings, surroundings (only when
 * settings.isOtoczenieActive()) and a second network page (only when settings.isGgActive()). Items
 * whose page is not built stay null, so equals() against them in onItemSelected never matches.
 */
public final class MainMenu extends MenuList implements Runnable, ChoiceListener, AlertListener, KeyRefreshable {
    /**
     * Controller shared with the rest of the program; supplies the display, settings, image
     * resources, alert manager and the ggModule used by the handlers.
     */
    private AppController app;
    private TextLabel2 chatItem;
    private TextLabel2 statusItem;
    private TextLabel2 scanItem;
    private TextLabel2 blockedItem;
    private TextLabel2 profileItem;
    private TextLabel2 contactsItem;
    private TextLabel2 settingsItem;
    private MenuLayout settingsMenu;
    private TextLabel2 transferItem;
    private TextLabel2 updateItem;
    private TextLabel2 aboutItem;
    private TextLabel2 exitItem;
    /**
     * Created each time the minimize warning is built and compared by identity in handleCommand,
     * which resets both to null afterwards.
     */
    private Command nextCommand;
    private Command dontShowCommand;
    private TextLabel2 minimizeItem;
    private MenuLayout surroundingMenu;
    /**
     * Static large bold system font used for badge numbers; its height also centres the number
     * vertically.
     */
    private static Font badgeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private TextLabel2 ggChatItem;
    private TextLabel2 ggContactsItem;
    private TextLabel2 importItem;
    private TextLabel2 ggStatusItem;
    private TextLabel2 ggSettingsItem;
    private MenuLayout ggMenu;
    private TextLabel2 consoleItem;

    public MainMenu(AppController app) {
        super(app.display, null, true);
        this.app = app;
        Image selection = null;
        Image transferIcon = null;
        Image settingsIcon = null;
        Image updateIcon = null;
        Image aboutIcon = null;
        Image minimizeIcon = null;
        Image exitIcon = null;
        Image contactsIcon = null;
        Image scanIcon = null;
        Image surroundingContactsIcon = null;
        // All icons load in one try, so an IOException leaves that icon and every later one null,
        // and the items below are then built with null icons instead of failing.
        try {
            selection = Image.createImage("/res/selections/selection_topmenu.png");
            settingsIcon = Image.createImage("/res/icons/listitem_opcje_sygnalizacyjne.png");
            transferIcon = Image.createImage("/res/icons/listitem_impexp.png");
            updateIcon = Image.createImage("/res/icons/listitem_aktualizacja.png");
            aboutIcon = Image.createImage("/res/icons/listitem_o_programie.png");
            minimizeIcon = Image.createImage("/res/icons/listitem_minimalizuj.png");
            exitIcon = Image.createImage("/res/icons/listitem_zakoncz.png");
            contactsIcon = Image.createImage("/res/icons/listitem_znajomi.png");
            // The scan icon needs both isOtoczenieActive() and isBtAvailable(), the same condition
            // under which scanItem is created.
            if (app.settings.isOtoczenieActive()) {
                if (app.settings.isBtAvailable()) {
                    scanIcon = Image.createImage("/res/icons/listitem_skanuj.png");
                }
                surroundingContactsIcon = Image.createImage("/res/icons/listitem_kontakty_w_zasiegu_otoczenie.png");
            }
        }
        catch (IOException e) {
        }
        this.setCursorImage(app.imageResources.getMainMenuSelection());
        this.setSelectedIcon(selection);
        this.setBackgroundImage(ImageResources.getBackground());
        // 0xFF is pure blue as an RGB int, the same value drawBadge fills with and passes to
        // makeTransparent.
        this.setBackgroundColor(0xFF);
        // Settings page order: console only when app.console is set, then profile, settings,
        // transfer, update, about, minimize and exit, with profile and transfer only when
        // isOtoczenieActive() holds. Without a console and that flag, the page holds five items.
        Vector settingsItems = new Vector();
        if (app.console != null) {
            this.consoleItem = new TextLabel2("Konsola", null);
            settingsItems.addElement(this.consoleItem);
        }
        if (app.settings.isOtoczenieActive()) {
            this.profileItem = new TextLabel2("M\u00f3j profil", app.imageResources.getMyProfileIcon());
            settingsItems.addElement(this.profileItem);
        }
        this.settingsItem = new TextLabel2("Ustawienia", settingsIcon);
        settingsItems.addElement(this.settingsItem);
        if (app.settings.isOtoczenieActive()) {
            this.transferItem = new TextLabel2("Pobierz/Wy\u015blij", transferIcon);
            settingsItems.addElement(this.transferItem);
        }
        this.updateItem = new TextLabel2("Aktualizacja", updateIcon);
        settingsItems.addElement(this.updateItem);
        this.aboutItem = new TextLabel2("O programie", aboutIcon);
        settingsItems.addElement(this.aboutItem);
        this.minimizeItem = new TextLabel2("Minimalizuj", minimizeIcon);
        settingsItems.addElement(this.minimizeItem);
        this.exitItem = new TextLabel2("Zako\u0144cz", exitIcon);
        settingsItems.addElement(this.exitItem);
        // These items exist whenever isOtoczenieActive() holds, but hasOption((byte) 1) decides
        // whether they are added, so without that option the surroundings page is built empty
        // while onItemSelected still compares against its items.
        if (app.settings.isOtoczenieActive()) {
            this.contactsItem = new TextLabel2("Kontakty", surroundingContactsIcon);
            this.chatItem = new TextLabel2("Rozmowy", app.imageResources.getChatIcon());
            this.statusItem = new TextLabel2("Status", app.imageResources.getStatusNotConnected());
            if (app.settings.isBtAvailable()) {
                this.scanItem = new TextLabel2("Skanuj", scanIcon);
            }
            this.blockedItem = new TextLabel2("Blokowani", app.imageResources.getBlockedIcon());
            Vector surroundingItems = new Vector();
            if (app.settings.hasOption((byte) 1)) {
                surroundingItems.addElement(this.contactsItem);
                surroundingItems.addElement(this.chatItem);
                surroundingItems.addElement(this.statusItem);
                if (app.settings.isBtAvailable()) {
                    surroundingItems.addElement(this.scanItem);
                }
                surroundingItems.addElement(this.blockedItem);
            }

            this.surroundingMenu = new MenuLayout(this, surroundingItems, ImageResources.getTopEnvironmentIcon(), "Otoczenie");
        }
        this.settingsMenu = new MenuLayout(this, settingsItems, ImageResources.getTopMainIcon(), "Ustawienia");
        Vector pages = new Vector();
        if (app.settings.isGgActive()) {
            // Capacity 5 matches the five items added below.
            Vector ggItems = new Vector(5);
            this.ggContactsItem = new TextLabel2("Kontakty", contactsIcon);
            ggItems.addElement(this.ggContactsItem);
            this.ggChatItem = new TextLabel2("Rozmowy", app.imageResources.getChatIcon());
            ggItems.addElement(this.ggChatItem);
            this.ggStatusItem = new TextLabel2("Status", null);
            ggItems.addElement(this.ggStatusItem);
            this.ggSettingsItem = new TextLabel2("Ustawienia", settingsIcon);
            ggItems.addElement(this.ggSettingsItem);
            this.importItem = new TextLabel2("Import kontakt\u00f3w", transferIcon);
            ggItems.addElement(this.importItem);
            this.ggMenu = new MenuLayout(this, ggItems, ImageResources.getTopGgIcon(), "Gadu-Gadu");
        }
        // Pages go in the order settings, surroundings, ggMenu, and a page that is not built
        // shifts the next one forward; with only isGgActive() the pages are settings and ggMenu.
        pages.addElement(this.settingsMenu);
        if (app.settings.isOtoczenieActive()) {
            pages.addElement(this.surroundingMenu);
        }
        if (app.settings.isGgActive()) {
            pages.addElement(this.ggMenu);
        }
        this.setPages(pages);
        // Registering itself routes selections back to onItemSelected.
        this.setListener(this);
    }

    /**
     * Redraws a page icon with a number over it. Module 1 targets the surroundings page and 8
     * targets ggMenu; any other module is ignored. The target page must exist, or line 175
     * throws.
     */
    public final void drawBadge(byte module, int count) {
        MenuLayout menu = null;
        Image icon = null;
        switch (module) {
        case 1: {
            menu = this.surroundingMenu;
            icon = ImageResources.getTopEnvironmentIcon();
            break;
        }
        case 8: {
            menu = this.ggMenu;
            icon = ImageResources.getTopGgIcon();
            break;
        }
        default: {
            return;
        }
        }
        // A count of -1 leaves the current icon in place, while 0 still draws the digit 0.
        if (count == -1) {
            return;
        }
        // The copy is filled with 0xFF before the icon is drawn over it, and that same value is
        // the key passed to makeTransparent.
        Image img = Image.createImage(icon.getWidth(), icon.getHeight());
        Graphics g = img.getGraphics();
        g.setColor(0xFF);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(icon, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(badgeFont);
        g.setColor(0xFFFFFF);
        // The text bottom sits at (h + fontH) / 2. For example a 40 px icon and a 16 px font put
        // the text between y 12 and 28, which centres it vertically.
        g.drawString(String.valueOf(count), img.getWidth() / 2, (img.getHeight() + badgeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
        menu.setIcon(ImageResources.makeTransparent(img, 0xFF));
    }

    /**
     * Always badges module 8, so it needs ggMenu, which exists only when settings.isGgActive().
     */
    public final void refreshGgBadge() {
        // Uses app.onlineCount, so a value of -1 leaves the icon unchanged while still repainting.
        this.drawBadge((byte)8, this.app.onlineCount);
        this.requestRepaint();
    }

    /**
     * Resets the counter and restores the plain icon; like refreshGgBadge, it relies on ggMenu
     * having been built.
     */
    public final void clearGgCounter() {
        this.app.onlineCount = 0;
        this.ggMenu.setIcon(ImageResources.getTopGgIcon());
    }

    public final void updateSoftKeys() {
        this.requestRepaint();
    }

    public final void showScanIcon() {
        // Swaps the settings page icon for its scan variant; hideScanIcon restores the plain one.
        this.settingsMenu.setIcon(ImageResources.getTopMainBtIcon());
        this.requestRepaint();
    }

    public final void hideScanIcon() {
        this.settingsMenu.setIcon(ImageResources.getTopMainIcon());
        this.requestRepaint();
    }

    public final void setGgStatusIcon(Image icon) {
        // The status items are null when their page was not built, so these setters then do
        // nothing.
        if (this.ggStatusItem != null) {
            this.ggStatusItem.setIconImage(icon);
        }
    }

    public final void setStatusIcon(Image icon) {
        if (this.statusItem != null) {
            this.statusItem.setIconImage(icon);
        }
    }

    /**
     * Branches are tested in order and the first match acts; most replace the current screen. Some
     * queue an AlertDialog instead, and those expecting an answer set a title and this object as
     * listener, so the reply reaches handleCommand.
     */
    public final void onItemSelected(TextLabel2 choice) {
        if (choice.equals(this.scanItem)) {
            // The search starts at once; the confirmation alert has no listener, so nothing
            // follows it.
            this.app.protocolClient.startSearch();
            AlertDialog scanAlert = new AlertDialog("Szukam os\u00f3b w zasi\u0119gu...");
            scanAlert.setType(AlertType.CONFIRMATION);
            this.app.alertManager.enqueue(scanAlert);
        } else if (choice.equals(this.chatItem) || choice.equals(this.ggChatItem) || choice.equals(null)) {
            this.app.display.setScreen(this.app.conversationsMenu);
        } else if (choice.equals(this.blockedItem)) {
            this.app.display.setScreen(new ListPanel(this.app, (byte) 0));
        } else if (choice.equals(this.profileItem)) {
            this.app.display.setScreen(new ProfileForm(this.app, false));
        } else if (choice.equals(this.settingsItem)) {
            this.app.display.setScreen(new SettingsForm());
        } else if (choice.equals(this.transferItem)) {
            this.app.display.setScreen(new SyncMenu(this.app));
        } else if (choice.equals(this.updateItem)) {
            this.app.display.setScreen(new UpdateScreen(this.app));
        } else if (choice.equals(this.aboutItem)) {
            this.app.display.setScreen(new AboutScreen(this.app));
        } else if (choice.equals(this.minimizeItem)) {
            // While isMinimizeWarningOn() holds, a warning is shown first. Its title "MinimizeAlert"
            // is the key that handleCommand matches.
            if (this.app.settings.isMinimizeWarningOn()) {
                AlertDialog notice = new AlertDialog("Niekt\u00f3re telefony nie obs\u0142uguj\u0105 minimalizacji. W takim wypadku, po wybraniu \"Minimalizuj\" nie b\u0119dzie \u017cadnej reakcji.");
                notice.setTitle("MinimizeAlert");
                notice.setType(AlertType.WARNING);
                notice.setModal(true);
                notice.setListener(this);
                this.dontShowCommand = new Command("Nie pokazuj wi\u0119cej", Command.ITEM, 2);
                notice.addCommand(this.dontShowCommand);
                this.nextCommand = new Command("Dalej", Command.ITEM, 1);
                notice.addCommand(this.nextCommand);
                this.app.alertManager.enqueue(notice);
            } else {
                this.app.display.setScreen(null);

            }

        } else if (choice.equals(this.exitItem)) {
            this.app.midlet.quit();
        } else if (choice.equals(this.contactsItem)) {
            this.app.display.setScreen(this.app.contactListForm);
        } else if (choice == this.statusItem) {
            // With isEmptyAddress() the account menu opens instead of the status form.
            if (this.app.settings.isEmptyAddress()) {
                this.app.display.setScreen(new AccountMenu(this.app));
            } else {
                this.app.display.setScreen(new StatusForm(this.app.display));
            }
        } else if (choice == null) {
            this.app.display.setScreen(new SearchFilterForm(this.app));
        } else if (choice.equals(null)) {
            if (this.app.settings.getCity() == null) {
                AlertDialog noCityAlert = new AlertDialog("Aby znale\u017a\u0107 osoby online, musisz zapisa\u0107 miasto");
                noCityAlert.setType(AlertType.WARNING);
                noCityAlert.setModal(true);
                noCityAlert.setTitle("SR");
                noCityAlert.setListener(this);
                this.app.alertManager.enqueue(noCityAlert);
            } else {
                this.app.display.setScreen(null);
                if (System.currentTimeMillis() - 180000L > ((RosterMenu) null).getLastTime()) {
                    new ServerTask((byte)11, true, false, false);
                }
                this.app.xmppCallbacks.onStatusChange((byte)0);
            }
        } else if (choice.equals(this.consoleItem)) {
            this.app.display.setScreen(this.app.console);
        } else if (choice.equals(this.ggContactsItem)) {
            this.app.display.setScreen(this.app.ggModule.contactsScreen);
        } else if (choice.equals(this.ggStatusItem)) {
            // A UIN of 0 or an empty password counts as not configured. The "GG" dialog title then
            // routes the user to GGSettingsForm through handleCommand.
            if (this.app.ggModule.settings.getUserId() == 0 || this.app.ggModule.settings.getPassword().length() == 0) {
                AlertDialog ggAlert = new AlertDialog("Numer Gadu-Gadu oraz has\u0142o nie zosta\u0142y ustawione!");
                ggAlert.setType(AlertType.WARNING);
                ggAlert.setModal(true);
                ggAlert.setTitle("GG");
                ggAlert.setListener(this);
                this.app.alertManager.enqueue(ggAlert);
            } else {
                this.app.display.setScreen(new StatusMenu(this.app.display));
            }
        } else if (choice.equals(this.ggSettingsItem)) {
            this.app.display.setScreen(new GGSettingsForm());
        } else if (choice.equals(this.importItem)) {
            // A base state of 1 shows an error alert and stops before the confirmation dialog.
            int status = GGSession.baseState(this.app.ggModule.connection.getCurrentState());
            if (status == 1) {
                this.app.alertManager.showAlert("Musisz zmieni\u0107 status na inny ni\u017c \"Niedost\u0119pny\", by zaimportowa\u0107 list\u0119 kontakt\u00f3w!", AlertType.ERROR);
                return;
            }
            AlertDialog importHint = new AlertDialog("Czy  na pewno chcesz zaimportowa\u0107 list\u0119 kontakt\u00f3w? Pami\u0119taj, \u017ce im wi\u0119ksza lista kontakt\u00f3w, tym d\u0142u\u017cej program b\u0119dzie si\u0119 uruchamia\u0107.");
            importHint.setTitle("ggImportAlert");
            importHint.setListener(this);
            // The yes/no answer arrives in handleCommand under the title ggImportAlert; only the
            // yes command starts an import.
            this.app.alertManager.enqueueYesNo(importHint);
        }
    }

    /**
     * key is the title of the dialog that produced command, and titles other than the four handled
     * here are ignored; for GG and SR any command opens the form.
     */
    public final void handleCommand(String key, Command command) {
        if (key.equals("ggImportAlert")) {
            if (command == AlertDialog.yesCommand) {
                // The importer is stored in ggModule before its thread starts, so other code
                // can reach the running task.
                this.app.ggModule.importer = new ContactImporter();
                new Thread(this.app.ggModule.importer).start();
            }
        } else if (key.equals("GG")) {
            this.app.display.setScreen(new GGSettingsForm());
        } else if (key.equals("SR")) {
            this.app.display.setScreen(new ProfileForm(this.app, false));
        } else if (key.equals("MinimizeAlert")) {
            // Only "Nie pokazuj więcej" clears the minimizeWarning flag. "Dalej" keeps the warning
            // for next time.
            if (command == this.dontShowCommand) {
                this.app.settings.setMinimizeWarningOn(false);
            }
            this.dontShowCommand = null;
            this.nextCommand = null;
            // Returning to this screen and then queueing run through callSerially makes run's
            // setScreen(null) follow the display switch on the event thread. It is the same call
            // made directly when the warning is off.
            this.app.display.setScreen(this);
            this.app.display.display.callSerially(this);
        }
    }

    /**
     * Opens the newest unread conversation, which returns to this screen.
     */
    public final void onLeftSoftKey() {
        this.app.recentChats.openNewestUnread(this);
    }

    /**
     * Queued by handleCommand after the minimize warning closes, so it runs on the event thread.
     */
    public final void run() {
        this.app.display.setScreen(null);
    }
}
