package midlet;

import javax.microedition.lcdui.Command;

/**
 * Receives the command chosen in an alert together with the alert's title.
 */
public abstract interface AlertListener {

	public abstract void handleCommand(String alertTitle, Command cmd);
}
