/*
 * Shows a scrolling text log: print wraps each line to the screen width less 10 and adds it to a
 * MessageLog, then asks for a repaint. When the screen is shown or its soft keys are refreshed, it
 * builds a soft-key bar and takes the bar's size off its height. The right soft key returns to the
 * main screen, and the left one opens a DebugMenu only when the console-menu setting is on.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConsoleScreen
extends ChatPanel
implements KeyRefreshable {

    private AppController app = AppController.instance;
    // output log
    private MessageLog log = new MessageLog();
    private Font font;
    private Drawable softKeys;


    public ConsoleScreen(DisplayCanvas display) {
        super(display);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.log.label = "Konsola";
        this.setText(this.log);
        this.setBackgroundColor(255);
        this.setBackground(ImageResources.getBackground());
    }

    public final void print(String textLine) {
        // Null lines are ignored.
        if (textLine == null) {
            return;
        }
        String[] wrapped = ImageResources.wrapLines(textLine, this.font, this.getWidth() - 10);
        this.log.addText(wrapped, this.font, 16777215, 5);
        this.requestRepaint();
    }

    /**
     * With the consoleMenu setting on, showing this screen switches straight to a DebugMenu.
     */
    public final void onLeftSoftKey() {
        // With the setting off, the left soft key does nothing.
        if (this.app.settings.isConsoleMenuOn()) {
            this.app.display.setScreen(new DebugMenu(this.app.display));
        }
    }

    public final void onRightSoftKey() {
        this.app.display.setScreen(this.app.mainScreen);
    }

    public final void onShow() {
        try {
            // If building the bar throws NullPointerException, softKeys keeps its previous value,
            // which onHide sets to null.
            this.softKeys = this.app.buildCommandMenu(null, null, "Wróć");
        } catch (NullPointerException e) {}
        int height = this.getHeight();
        if (this.softKeys != null) {
            // Height shrinks by the bar size on each call; a height of 200 and a bar of 20 give
            // 180.
            height -= this.softKeys.getSize();
        }
        this.setHeight(height);
    }

    public final void onHide() {
        this.softKeys = null;
    }

    public final void updateSoftKeys() {
        this.softKeys = this.app.buildCommandMenu(null, null, "Wróć");
        int height = this.getHeight();
        if (this.softKeys != null) {
            height -= this.softKeys.getSize();
        }
        this.setHeight(height);
        this.requestRepaint();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.softKeys != null) {
            this.softKeys.paint(g);
        }
    }
}
