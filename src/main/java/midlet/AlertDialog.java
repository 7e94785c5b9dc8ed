package midlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class AlertDialog
{

    /**
     * Starts with mode 0, type INFO, not modal, and an empty command list.
     */
    public AlertDialog(String msg)
    {
        mode = 0;
        type = AlertType.INFO;
        message = msg;
        commands = new Vector();
    }

    public final void setTitle(String s)
    {
        title = s;
    }

    public final void setMode(byte b)
    {
        mode = b;
    }

    public final void setModal(boolean flag)
    {
        modal = flag;
    }

    public final void setType(AlertType alerttype)
    {
        type = alerttype;
    }

    public final void setListener(AlertListener commandlistener)
    {
        listener = commandlistener;
    }

    public final void addCommand(Command command)
    {
        commands.addElement(command);
    }

    /**
     * Type 4 is Command.OK and 3 is Command.CANCEL, all with priority 1; "Tak" and "Nie" are the
     * yes and no labels.
     */
    public static final Command okCommand = new Command("OK", 4, 1);
    public static final Command yesCommand = new Command("Tak", 4, 1);
    public static final Command noCommand = new Command("Nie", 3, 1);
    byte mode;
    AlertListener listener;
    Vector commands;
    String title;
    String message;
    boolean modal;
    AlertType type;

}
