/*
 * Lets the user pick which of three data sets (profile, photo, contact lists) to download or
 * upload, depending on mode, and then starts the transfer. Confirming with nothing ticked queues
 * an error alert and keeps the form open. Otherwise the screen goes back to returnTo, the choices
 * are copied into fields, and run is scheduled through callSerially so that a ServerTask is
 * created with those choices on the UI event thread.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DataTransferForm extends Form implements Runnable, CommandListener {

	private static Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
	private AppController app;
	private Object returnTo;
	private byte mode;
	private boolean includeProfile;
	private boolean includePhoto;
	private boolean includeContacts;
	private ChoiceGroup itemsGroup;
	private static Command actionCommand;

	public DataTransferForm(AppController app, Object returnTo, byte mode) {
		super(null);
		this.app = app;
		this.returnTo = returnTo;
		this.mode = mode;
		String message;

		// Mode 1 labels the form and its action command as a download; any other value labels them
		// as an upload.
		if (mode == 1) {
			message = "Następujące dane zostaną pobrane:";
			actionCommand = new Command("Pobierz", Command.SCREEN, 1);
		}
		else {
			message = "Następujące dane zostaną wysłane:";
			actionCommand = new Command("Wyślij", Command.SCREEN, 1);
		}

		itemsGroup = new ChoiceGroup(message, ChoiceGroup.MULTIPLE, new String[] { "Mój Profil", "Zdjęcie", "Listy kontaktów" }, null);
		itemsGroup.setSelectedFlags(new boolean[] { true, true, true });
		append(itemsGroup);
		addCommand(actionCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.equals(actionCommand)) {
			// Flags are indexed in the order the choices were appended: 0 is the profile, 1 the
			// photo and 2 the contact lists.
			boolean[] selectedItems = new boolean[3];
			itemsGroup.getSelectedFlags(selectedItems);

			if (!(selectedItems[0] || selectedItems[1] || selectedItems[2])) {
				AlertDialog notice = new AlertDialog("Musisz zaznaczyć przynajmniej jedną pozycję!");
				notice.setTitle("error");
				notice.setType(AlertType.ERROR);
				app.alertManager.enqueue(notice);
				return;
			}

			app.display.setScreen(returnTo);

			includeProfile = selectedItems[0];
			includePhoto = selectedItems[1];
			includeContacts = selectedItems[2];
			// The three include fields are set before this call because run reads them when it
			// executes later.
			app.display.display.callSerially(this);
		}
		else if (command.equals(cancelCommand)) {
			app.display.setScreen(returnTo);
		}
	}

	public final void run() {
		new ServerTask(mode, includeProfile, includePhoto, includeContacts);
	}
}
