/*
 * Shows a form for entering a contact's name and numeric Gadu-Gadu number, and on save hands both
 * to the controller's contact list. The screen showing when the form was built is shown again on
 * cancel or after a plain save. In edit mode the number is locked, and a save builds a new
 * ContactEditForm for the same contact. That new form inherits the return screen of the edit form
 * this form came from.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AddContactForm extends Form implements CommandListener {

    private final Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
    private final Command saveCommand = new Command("Zapisz", Command.OK, 1);
    private TextField numberField;
    private TextField nameField;
    /**
     * Captured once in the constructor from the display, so the form must be built while the
     * screen to return to is still current.
     */
    private Object returnScreen;
    private MainController controller = AppController.instance.ggModule;
    private ChatContact contact;
    private boolean editing;

    public AddContactForm(ChatContact contact, boolean editing) {
        super("Dodaj kontakt");
        this.contact = contact;
        this.editing = editing;
        nameField = new TextField("Nazwa", null, 30, TextField.ANY);
        // There are three cases. With no contact, the number field is empty and numeric. With a
        // contact in edit mode, its number is shown read-only. With a contact otherwise, its
        // number is shown and stays editable.
        if (contact == null) {
            numberField = new TextField("Numer Gadu-Gadu", null, 8, TextField.NUMERIC);
        } else {
            int constraints = 0;
            if (editing) {
                constraints = TextField.UNEDITABLE;
            } else {
                constraints = TextField.NUMERIC;
            }
            numberField = new TextField("Numer Gadu-Gadu", "" + contact.getUin(), 8, constraints);
            // The name is prefilled only when the contact's status is non-zero; otherwise the name
            // field starts empty.
            if (contact.getStatus() != 0) nameField.setString(contact.getTitle());
        }
        append(nameField);
        append(numberField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        returnScreen = controller.ui.display.getScreen();
    }

    public final void commandAction(Command command, Displayable disp) {
        if (command == saveCommand) {//zapisz zmiany
            String name = nameField.getString();
            if (name == null || name.length() == 0) {
                controller.ui.alertManager.showAlert("Nazwa nie mo\u017Ce by\u0107 pusta!", AlertType.ERROR);
            } else {
                String uin = numberField.getString();
                // An empty number becomes "0", so it reaches the non-positive check below and
                // shows the invalid-number alert instead of making parseInt throw.
                if (uin.length() == 0) {
                    uin = "0";
                }
                // The field allows at most 8 characters, so the largest value, 99999999, fits in
                // an int; a minus sign gives a negative value, which the check below rejects.
                int uinValue = Integer.parseInt(uin);
                if (uinValue <= 0) {
                    controller.ui.alertManager.showAlert("Nieprawid\u0142owy numer Gadu-Gadu!", AlertType.ERROR);
                } else {
                    controller.contacts.getOrCreate(uinValue, name);
                    if (editing) {
                        // In edit mode the previous screen must be a ContactEditForm, or this cast
                        // throws. Its returnScreen is carried into the refreshed form.
                        Object formReturn = ((ContactEditForm) returnScreen).returnScreen;
                        ContactEditForm form = new ContactEditForm(controller.ui.display, contact);
                        form.returnScreen = formReturn;
                        controller.ui.display.setScreen(form);
                    } else {
                        controller.ui.display.setScreen(returnScreen);
                    }
                }
            }
        } else if (command == cancelCommand) {
            controller.ui.display.setScreen(returnScreen);
        }
    }
}
