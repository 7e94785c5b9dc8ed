/*
 * Collects account credentials in a form whose fields depend on the mode. On the set command it
 * does one of three things: stores the password in settings and goes back, hands off to a
 * DataTransferForm, or queues itself with callSerially so that run later builds a ServerTask from
 * the entered login, password and email. The screen on display when the form is built is
 * remembered and restored on cancel and after a mode 0 password change. Checks run in order (empty
 * password, then mismatched repeat, then empty login), and each one stops with an error alert.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form
		implements Runnable, CommandListener {

	/**
	 * Shared by every instance; commandAction tells them apart with equals.
	 */
	private static Command
			cancelCommand = new Command("Anuluj", Command.CANCEL, 1),
			setCommand = new Command("Ustaw", Command.SCREEN, 1);

	private AppController app;
	private TextField loginField, emailField, passwordField, repeatField;
	private byte mode;
	private String login, password, email;
	/**
	 * Screen on display when this form was constructed; cancel and mode 0 go back to it.
	 */
	private Object returnTo;

	public AccountForm(AppController app, byte mode) {
		super(null);
		this.app = app;
		this.mode = mode;

		returnTo = app.display.getScreen();

		// Mode 3 shows login and password, mode 4 adds a repeat field and an e-mail field, mode 6
		// shows no field, and any other mode shows one password field. The login is prefilled from
		// the display name after removePolishAccents.
		switch (mode) {
		case 3:
			this.loginField = new TextField("Login",
					AppController.removePolishAccents(app.settings.
					getDisplayName()), 30, TextField.ANY);
			append(loginField);

			this.passwordField = new TextField("Hasło", null, 30, TextField.ANY | TextField.PASSWORD);
			append(this.passwordField);
			break;
		case 4:
			this.loginField = new TextField("Login",
					AppController.removePolishAccents(app.settings.
					getDisplayName()), 30, TextField.ANY);
			append(loginField);

			passwordField = new TextField("Hasło", null, 30, TextField.ANY | TextField.PASSWORD);
			append(passwordField);

			repeatField = new TextField("Powtórz hasło", null, 30, TextField.ANY | TextField.PASSWORD);
			append(repeatField);

			emailField = new TextField("E-mail (nieobowiązkowy)", null, 30, TextField.ANY);
			append(emailField);
			break;
		case 6:
			break;
		default:
			passwordField = new TextField("Wpisz swoje hasło do serwisu Nimbra.example:", null, 30, TextField.ANY | TextField.PASSWORD);
			append(passwordField);
			break;
		}

		addCommand(setCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable form) {
		if (command.equals(setCommand)) {
			// Null when the mode built no password field, as in mode 6, so the empty check is
			// skipped; mode 6 also has no case below, so set leaves the form open.
			String editedPassword = passwordField == null ? null : passwordField.getString();
			// An empty password is rejected in every mode that asks for one, before any
			// mode-specific handling.
			if (editedPassword != null && editedPassword.length() == 0) {
				AlertDialog alert = new AlertDialog("Hasło nie może być puste!");
				alert.setTitle("error");
				alert.setType(AlertType.ERROR);
				app.alertManager.enqueue(alert);
				return;
			}

			switch (mode) {
			case 0:
				// The stored password is read back from settings by XmppSession when the callbacks
				// ask it to open the connection.
				app.settings.setPassword(editedPassword);
				if (app.xmppCallbacks != null)
					app.xmppCallbacks.onStatusChange(XmppSession.OPEN);
				app.display.setScreen(returnTo);
				break;
			case 1:
			case 2:
				app.settings.setPassword(editedPassword);
				// The transfer form, given returnTo and mode, replaces the main screen set on the
				// line above.
				app.display.setScreen(app.mainScreen);
				app.display.setScreen(new DataTransferForm(app, returnTo, mode));
				break;
			case 4:
				if (!passwordField.getString().equals(repeatField.getString())) {
					AlertDialog alert = new AlertDialog("Wpisane hasła różnią się!");
					alert.setTitle("error");
					alert.setType(AlertType.ERROR);
					app.alertManager.enqueue(alert);
					return;
				}
				// Only mode 4 sets email, so in mode 3 it stays null when run passes it on.
				email = emailField.getString();
				// falls through
			case 3:
                if (loginField.getString().length() == 0) {
                    AlertDialog alert = new AlertDialog("Login nie może być pusty!");
                    alert.setTitle("error");
                    alert.setType(AlertType.ERROR);
                    app.alertManager.enqueue(alert);
                    return;
                }

                // Values are copied into fields here because run executes later, after this
                // handler has returned.
                login = loginField.getString();
				password = passwordField.getString();

                app.display.setScreen(app.mainScreen);
                // Queues run to execute later on the Display's event thread instead of inside this
                // command handler.
                app.display.display.callSerially(this);
				break;
			}
		} else if (command.equals(cancelCommand)) {
			app.display.setScreen(returnTo);
		}
	}

	public void run() {
		// The mode goes through unchanged, so ServerTask receives 3 or 4 here.
		new ServerTask(mode, login, password, email);
	}
}
