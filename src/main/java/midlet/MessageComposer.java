package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text entry for one message. The sending flag stops a second send until showFor is called again.
 */
public final class MessageComposer extends TextBox implements CommandListener {
    private final Command cancelCommand;
    private final Command sendCommand;
    private ChatLog recipient;
    private DisplayCanvas controller;
    private boolean sending;
    Object session;
    Object sessionCopy;

    MessageComposer(final DisplayCanvas controller) {
        // At most 1000 characters, with constraint 0 (ANY).
        super((String) null, (String) null, 1000, 0);
        this.cancelCommand = new Command("Anuluj", 3, 1);
        this.sendCommand = new Command("Wyślij", 4, 1);
        this.controller = controller;
        this.addCommand(this.sendCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Must be called before the box is shown. It resets the text and the send guard, and saves the
     * screen to return to.
     */
    public final void showFor(final ChatLog recipient) {
        this.recipient = recipient;
        this.sending = false;
        this.setTitle(new StringBuffer("Wiadomość do ").append(this.recipient.label).toString());
        this.setString("");
        this.session = this.controller.getScreen();
        this.sessionCopy = this.session;
    }

    public final void commandAction(final Command command, final Displayable item) {
        if (command == this.sendCommand) {
            String trim;
            // Text that is empty or only whitespace is ignored, and the box stays open.
            if ((trim = this.getString().trim()) == null || trim.length() == 0) {
                return;
            }
            // Checked and set under the lock, so a repeated Send command delivers the text only
            // once.
            synchronized (this) {
                if (this.sending) {
                    return;
                }
                this.sending = true;
            }
            // The text is taken first: the chat screen shown next opens this box again while its
            // log is still empty.
            this.recipient.sendText(trim);
            this.controller.setScreen(this.session);
        } else if (command == this.cancelCommand) {
            this.controller.setScreen(this.sessionCopy);
        }
    }
}
