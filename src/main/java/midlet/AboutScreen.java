/*
 * Shows an about form with an authors button, two hyperlink items and a notice line, and routes
 * their commands. Each linked item carries its own default command and reports to this object as
 * item listener, while the back command goes to the form-level listener. Both commandAction
 * overloads use the controller passed in to switch screens or open a page.
 */
package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen extends Form implements CommandListener, ItemCommandListener {
    private AppController context;
    private Command authorsCommand = new Command("Autorzy", Command.ITEM, 1);
    private StringItem authorsItem;
    private Command openCommand = new Command("Idź do...", Command.OK, 1);
    private StringItem feedbackItem;
    private StringItem descriptionItem;
    private Command backCommand = new Command("Wróc", Command.EXIT, 1);

    public AboutScreen(AppController controller) {
        super("O programie");
        this.context = controller;
        this.authorsItem = new StringItem("Autorzy", null, Item.BUTTON);
        this.feedbackItem = new StringItem("Wszelkie uwagi prosimy zgłaszać poprzez:", "http://lumiko.example/mobile/uwagi.php", Item.HYPERLINK);
        this.descriptionItem = new StringItem("Opis działania Lumiko na:", "http://lumiko.example/mobile/opis.php", Item.HYPERLINK);
        this.append(this.authorsItem);
        // A blank hyperlink item placed before the first spacer; no command or listener is
        // attached to it, so it never reaches either commandAction.
        this.append(new StringItem("  ", "  ", Item.HYPERLINK));
        this.append(new Spacer(20, 40));
        this.append(this.feedbackItem);
        this.append(new Spacer(20, 20));
        this.append(this.descriptionItem);
        this.append(new Spacer(40, 40));
        this.append(new StringItem(null, "Gadu-Gadu jest zastrzeżonym znakiem towarowym GG Network S.A."));
        this.addCommand(this.backCommand);
        this.authorsItem.setDefaultCommand(this.authorsCommand);
        this.authorsItem.setItemCommandListener(this);
        // Both hyperlinks share openCommand, so the item handler tells them apart by item, not by
        // command.
        this.feedbackItem.setDefaultCommand(this.openCommand);
        this.feedbackItem.setItemCommandListener(this);
        this.descriptionItem.setDefaultCommand(this.openCommand);
        this.descriptionItem.setItemCommandListener(this);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only backCommand is handled here; it returns to the controller's main screen.
        if (command == this.backCommand) {
            this.context.display.setScreen(this.context.mainScreen);
        }

    }

    /**
     * The command argument is ignored and the item is matched by identity. A new AuthorsScreen is
     * built on each press.
     */
    public final void commandAction(Command command, Item item) {
        if (item == this.authorsItem) {
            this.context.display.setScreen(new AuthorsScreen(this.context.display));
        } else if (item == this.feedbackItem) {
            this.context.openUrl("http://lumiko.example/mobile/uwagi.php");
        } else if (item == this.descriptionItem) {
            this.context.openUrl("http://lumiko.example/mobile/opis.php");
        }

    }
}
