/*
 * Collects the settings for one alert (message, title, alert type, modality, a module byte, a
 * listener and a list of commands) through plain setters, so that code in the same package can
 * read them from the package-private fields.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class AlertDialog
{

    /**
     * Starts with module 0, type INFO, not modal, and an empty command list.
     */
    public AlertDialog(String message)
    {
        module = 0;
        type = AlertType.INFO;
        this.message = message;
        // addCommand appends commands in call order, and the shared static commands below can be
        // added to several dialogs.
        commands = new Vector();
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final void setModule(byte module)
    {
        this.module = module;
    }

    public final void setModal(boolean modal)
    {
        this.modal = modal;
    }

    public final void setType(AlertType type)
    {
        this.type = type;
    }

    public final void setListener(AlertListener listener)
    {
        this.listener = listener;
    }

    public final void addCommand(Command command)
    {
        commands.addElement(command);
    }

    /**
     * All with priority 1; "Tak" and "Nie" are the yes and no labels.
     */
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command yesCommand = new Command("Tak", Command.OK, 1);
    public static final Command noCommand = new Command("Nie", Command.CANCEL, 1);
    byte module;
    AlertListener listener;
    Vector commands;
    String title;
    String message;
    /**
     * modal starts at the boolean default false, and only setModal changes it.
     */
    boolean modal;
    AlertType type;

}
