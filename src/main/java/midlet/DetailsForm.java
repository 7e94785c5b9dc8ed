/*
 * Shows one text field for each field of an SmsSender, with labels, sizes and input constraints
 * taken from the model by index. On Send it copies every field's text back into the model at the
 * same index and calls send. After a successful send, or on Back, it returns to the screen that
 * was showing when the form was constructed.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class DetailsForm implements CommandListener {
    private SmsSender model;
    private Form form;
    private Object returnTo;
    private Command backCommand;
    private Command sendCommand;
    private AppController app;

    public DetailsForm(final SmsSender model) {
        this.app = AppController.instance;
        this.model = model;
        // The return screen is captured in the constructor, not in show, so it is whatever was on
        // the display when this object was created.
        this.returnTo = this.app.display.getScreen();
    }

    public final void show() {
        this.form = new Form("Podaj szczegóły");
        final TextField[] fields = new TextField[this.model.count()];
        for (int i = 0; i < fields.length; ++i) {
            // Field i of the form always matches field i of the model, and the write-back in
            // commandAction relies on that order.
            fields[i] = new TextField(this.model.getField(i), null, this.model.getMaxSize(i), this.model.getConstraints(i));
            this.form.append(fields[i]);
        }
        this.backCommand = new Command("Wróć", Command.CANCEL, 2);
        this.sendCommand = new Command("Wyślij", Command.OK, 1);
        this.form.addCommand(this.backCommand);
        this.form.addCommand(this.sendCommand);
        this.form.setCommandListener(this);
        this.app.display.setScreen(this.form);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            this.app.display.setScreen(this.returnTo);
        } else if (command == this.sendCommand) {
            // Every item on the form is a TextField appended in model order, so the cast holds and
            // the index maps straight back to the model.
            for (int i = 0; i < this.form.size(); ++i) {
                this.model.setField(i, ((TextField) this.form.get(i)).getString());
            }
            try {
                // An empty field keeps the form open; another send failure is shown over the form,
                // which stays open.
                this.model.send();
            } catch (EmptyFieldsException ex) {
                return;
            } catch (Exception ex) {
                this.app.alertManager.showAlert("Nie udało się wysłać SMS: " + ex, AlertType.ERROR);
                return;
            }
            this.app.display.setScreen(this.returnTo);
        }
    }
}
