/*
 * Shows a credits panel. The constructor wraps a bold heading and two plain-text name lines into a
 * MessageLog at the current width, then records the screen being shown so the right soft key can
 * return to it. onShow and updateSoftKeys rebuild the soft-key menu and reduce the panel height by
 * its size. onHide drops the menu, and paint draws the panel and then the menu over it.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AuthorsScreen extends ChatPanel implements KeyRefreshable {
    private AppController app;
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Drawable softKeys;
    private Object returnScreen;

    public AuthorsScreen(DisplayCanvas canvas) {
        super(canvas);
        this.app = AppController.instance;
        MessageLog messageLog = new MessageLog();
        messageLog.label = "Autorzy";
        setText(messageLog);
        setBackgroundColor(255);
        setBackground(ImageResources.getBackground());
        // Lines are wrapped once, here, against the width at construction: the heading gets
        // getWidth() minus 10 and the names getWidth() minus 20.
        String[] lines = ImageResources.wrapLines("Główni programiści:", titleFont, getWidth() - 10);
        messageLog.addText(lines, titleFont, 0, 5);
        // The leading " \n" and the trailing "\n " give a one-space line before the first name and
        // after the second, because wrapLines drops segments that are fully empty.
        lines = ImageResources.wrapLines(" \nJan \"Sowa\" Nowak", textFont, getWidth() - 20);
        messageLog.addText(lines, textFont, 16777215, 10);
        lines = ImageResources.wrapLines("Piotr \"Kruk\" Zieliński\n ", textFont, getWidth() - 20);
        messageLog.addText(lines, textFont, 16777215, 10);
        // Captures the screen current while this one is being built. onRightSoftKey returns to it,
        // so build this before showing it.
        this.returnScreen = this.app.display.getScreen();
    }

    public final void onLeftSoftKey() {
        this.app.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey() {
        this.app.display.setScreen(this.returnScreen);
    }

    public final void onShow() {
        // The menu has no left label and "Wróć" on the right, to match onRightSoftKey. When
        // buildMenu returns null, the panel keeps its full height.
        this.softKeys = this.app.buildMenu(null, "Wróć");
        int height = getHeight();
        if (this.softKeys != null) {
            height -= this.softKeys.getSize();
        }
        setHeight(height);
    }

    public final void onHide() {
        // Dropping the menu makes paint skip it until the next onShow or updateSoftKeys.
        softKeys = null;
    }

    public final void updateSoftKeys() {
        // Does the same as onShow and also repaints, so a changed menu appears at once.
        this.softKeys = this.app.buildMenu(null, "Wróć");
        int height = getHeight();
        if (softKeys != null) {
            height -= softKeys.getSize();
        }
        setHeight(height);
        requestRepaint();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (softKeys != null) {
            softKeys.paint(g);
        }
    }
}
