/* The part that the stand-in ImageItem and StringItem share: MicroEmulator 2.0.4's Item hides an
 * item's commands (an item never takes the focus, its commands never reach the screen's soft-key menu,
 * and setDefaultCommand adds the command only when the item already has it). An item with commands
 * takes the focus, and while it has it its commands are on the screen's menu (select fires its default
 * command); setDefaultCommand adds the command to the item as MIDP says. */
package javax.microedition.lcdui;

abstract class CommandItem extends Item {
    CommandItem(String label) {
        super(label);
    }

    public void setDefaultCommand(Command cmd) {
        if (cmd != null)
            addCommand(cmd);
        super.setDefaultCommand(cmd);
    }

    boolean isFocusable() {
        return !commands.isEmpty();
    }

    void setFocus(boolean state) {
        super.setFocus(state);
        showCommands(state);
    }

    void setOwner(Screen owner) {
        if (owner == null && this.owner != null)
            showCommands(false);
        super.setOwner(owner);
    }

    private void showCommands(boolean show) {
        for (int i = 0; owner != null && i < commands.size(); i++) {
            Command c = ((Command) commands.elementAt(i)).getItemCommand(this);
            if (show)
                owner.addCommand(c);
            else
                owner.removeCommand(c);
        }
    }

    /** Scrolls through a tall item a line at a time, as MicroEmulator's ImageItem and StringItem. */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        Font f = Font.getDefaultFont();
        if (gameKeyCode == Canvas.UP) {
            if (top > 0)
                return top % f.getHeight() == 0 ? -f.getHeight() : -(top % f.getHeight());
            return Integer.MAX_VALUE;
        }
        if (gameKeyCode == Canvas.DOWN) {
            if (bottom < getHeight())
                return getHeight() - bottom < f.getHeight() ? getHeight() - bottom : f.getHeight();
            return Integer.MAX_VALUE;
        }
        return 0;
    }
}
