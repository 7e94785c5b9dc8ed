package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class DescriptionBox extends TextBox implements CommandListener {

    public DescriptionBox(StatusMenu parent) {
        // Limit of 200 characters, constraint 0 (any text).
        super("Opis", null, 200, 0);
        cancelCommand = new Command("Anuluj", 3, 1);
        setCommand = new Command("Ustaw", 4, 1);
        state = AppController.instance.ggModule;

        owner = parent;
        String present = state.settings.getEmail();
        if (present == null) {
            present = "";
        }
        if (state.settings.isNotifications() && state.settings.getSummary().length() != 0) {
            // Room is left for the note and the 3-character " | " joiner; a 20-character note
            // gives a maximum of 177.
            int max = 200 - state.settings.getSummary().length() - 3;
            present = state.removeOwnDescription(present);
            if (present.length() > max) {
                present = present.substring(0, max);
            }
            setMaxSize(max);
        }
        // setString would throw IllegalArgumentException for text over the maximum, so such text
        // is left out.
        if (present.length() <= getMaxSize()) {
            setString(present);
        }
        addCommand(setCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == setCommand) {
            String title = getString().trim();
            // Empty text becomes the note alone. Otherwise the note is appended unless the text
            // already ends with it.
            if (state.settings.isNotifications() && state.settings.getSummary().length() != 0) {
                if (title.length() == 0) {
                    title = state.settings.getSummary();
                } else if (!title.endsWith(state.settings.getSummary())) {
                    title = title+" | "+state.settings.getSummary();
                }
            }
            state.settings.setEmail(title);
            owner.resetSelection();
            state.onStatusChanged(state.connection.getState2(), title);
            state.ui.display.setScreen(owner);
        } else if (command == cancelCommand) {
            state.ui.display.setScreen(owner);
        }
    }

    private final Command cancelCommand;
    private final Command setCommand;
    private StatusMenu owner;
    private MainController state;
}
