/*
 * Text box for composing one chat message of up to 1000 characters to a ChatLog recipient. showFor
 * prepares the box for a recipient but does not put it on the display. Send passes the trimmed
 * text to the recipient and then shows afterSend; Cancel shows afterCancel. Both targets default
 * to the screen showing when showFor ran, and package code may replace them.
 */
package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageComposer extends TextBox implements CommandListener {
    private final Command cancelCommand;
    private final Command sendCommand;
    private ChatLog recipient;
    private DisplayCanvas display;
    /**
     * Cleared by showFor and set on the first accepted send, so further Send presses are ignored
     * until the box is prepared again.
     */
    private boolean sending;
    Object afterSend;
    /**
     * Callers that want Cancel to lead somewhere other than Send can overwrite this after showFor.
     */
    Object afterCancel;

    MessageComposer(final DisplayCanvas display) {
        // At most 1000 characters.
        super(null, null, 1000, TextField.ANY);
        this.cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
        this.sendCommand = new Command("Wyślij", Command.OK, 1);
        this.display = display;
        this.addCommand(this.sendCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void showFor(final ChatLog recipient) {
        this.recipient = recipient;
        this.sending = false;
        this.setTitle(new StringBuffer("Wiadomość do ").append(this.recipient.label).toString());
        this.setString("");
        this.afterSend = this.display.getScreen();
        this.afterCancel = this.afterSend;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.sendCommand) {
            String text;
            // Text that is empty or only whitespace after trimming is ignored, and the box stays
            // open.
            if ((text = this.getString().trim()) == null || text.length() == 0) {
                return;
            }
            // The check and the set happen under one lock, so two Send presses that race still
            // produce a single message.
            synchronized (this) {
                if (this.sending) {
                    return;
                }
                this.sending = true;
            }
            // The text is taken first: the chat screen shown next opens this box again while its
            // log is still empty.
            this.recipient.sendText(text);
            this.display.setScreen(this.afterSend);
        } else if (command == this.cancelCommand) {
            this.display.setScreen(this.afterCancel);
        }
    }
}
