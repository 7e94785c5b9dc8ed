package midlet;

import javax.microedition.lcdui.Command;

/**
 * Receives a command together with its action string.
 */
public abstract interface CommandListener2 {

	public abstract void handleCommand(String action, Command cmd);
}
