/*
 * Text box for editing the status description, up to 200 characters. With a nonempty footer
 * enabled, the constructor strips the footer from the stored description and lowers the limit so
 * the footer fits. The set command puts the footer back, saves the description, refreshes the
 * owning StatusMenu, resends the status and returns to that menu; cancel only returns.
 */
package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DescriptionBox extends TextBox implements CommandListener {

    public DescriptionBox(StatusMenu parent) {
        // Limit of 200 characters, any text.
        super("Opis", null, 200, TextField.ANY);
        cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
        setCommand = new Command("Ustaw", Command.OK, 1);
        // Settings are read and written through the controller's ggModule, so it must exist before
        // the box is built.
        gg = AppController.instance.ggModule;

        owner = parent;
        String description = gg.settings.getDescription();
        if (description == null) {
            description = "";
        }
        if (gg.settings.isFooterOn() && gg.settings.getFooter().length() != 0) {
            // Room is left for the footer and the 3-character " | " joiner; a 20-character footer
            // gives a maximum of 177.
            int max = 200 - gg.settings.getFooter().length() - 3;
            description = gg.removeFooter(description);
            if (description.length() > max) {
                description = description.substring(0, max);
            }
            setMaxSize(max);
        }
        // Without a footer, a stored description longer than 200 characters leaves the box empty
        // instead of truncated.
        if (description.length() <= getMaxSize()) {
            setString(description);
        }
        addCommand(setCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == setCommand) {
            String description = getString().trim();
            // Empty text becomes the footer alone. Otherwise the footer is appended unless the text
            // already ends with it.
            if (gg.settings.isFooterOn() && gg.settings.getFooter().length() != 0) {
                if (description.length() == 0) {
                    description = gg.settings.getFooter();
                } else if (!description.endsWith(gg.settings.getFooter())) {
                    description = description+" | "+gg.settings.getFooter();
                }
            }
            gg.settings.setDescription(description);
            owner.updateDescriptionItem();
            // The connection's current state is passed again, so the new description goes out with
            // the existing status.
            gg.onStatusChanged(gg.connection.getCurrentState(), description);
            gg.ui.display.setScreen(owner);
        } else if (command == cancelCommand) {
            gg.ui.display.setScreen(owner);
        }
    }

    private final Command cancelCommand;
    private final Command setCommand;
    private StatusMenu owner;
    private MainController gg;
}
