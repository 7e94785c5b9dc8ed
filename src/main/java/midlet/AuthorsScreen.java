package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AuthorsScreen extends ChatPanel implements KeyRefreshable {
    private AppController log;
    private Font titleFont3 = Font.getFont(0, 5, 8);
    private Font textFont = Font.getFont(0, 0, 8);
    private Drawable buttonToAwait;
    private Object MAINSCR;

    public AuthorsScreen(DisplayCanvas canvas) {
        super(canvas);
        this.log = AppController.instance;
        MessageLog messageLog = new MessageLog();
        messageLog.label = "Autorzy";
        setText(messageLog);
        resetColor(255);
        setBackground(ImageResources.getBackground());
        String[] lines = ImageResources.wrapLines("Główni programiści:", titleFont3, getWidth() - 10);
        messageLog.addText(lines, titleFont3, 0, 5);
        // The lone space makes a blank spacer line, because wrapLines drops empty segments
        // entirely.
        lines = ImageResources.wrapLines(" \nJan \"Sowa\" Nowak", textFont, getWidth() - 20);
        messageLog.addText(lines, textFont, 16777215, 10);
        lines = ImageResources.wrapLines("Piotr \"Kruk\" Zieliński\n ", textFont, getWidth() - 20);
        messageLog.addText(lines, textFont, 16777215, 10);
        // Captures the screen current while this one is being built. onRightSoftKey returns to it, so
        // build this before showing it.
        this.MAINSCR = this.log.display.getScreen();
    }

    public final void onLeftSoftKey() {
        this.log.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey() {
        this.log.display.setScreen(this.MAINSCR);
    }

    public final void onShow() {
        // The height left over is whatever buildMenu's back menu does not use. A null menu leaves
        // the full available height.
        this.buttonToAwait = this.log.buildMenu(null, "Wróć");
        int l = getHeight();
        if (this.buttonToAwait != null) {
            l -= this.buttonToAwait.getSize();
        }
        setHeight(l);
    }

    public final void onHide() {
        // Dropping the menu makes paint skip it until the next onShow or updateSoftKeys.
        buttonToAwait = null;
    }

    public final void updateSoftKeys() {
        this.buttonToAwait = this.log.buildMenu(null, "Wróć");
        int l = getHeight();
        if (buttonToAwait != null) {
            l -= buttonToAwait.getSize();
        }
        setHeight(l);
        requestRepaint();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (buttonToAwait != null) {
            buttonToAwait.paint(g);
        }
    }
}
