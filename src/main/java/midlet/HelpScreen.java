/*
 * A help panel built on ChatPanel. The constructor fills a MessageLog with two sections, each
 * having a heading and a body. Headings use a bold underlined small font, wrapped 10 px narrower
 * than the panel. Bodies use a plain small font, drawn white and wrapped 20 px narrower. The right
 * soft key returns to whichever screen was current when the panel was constructed, and the left
 * one opens the newest unread chat. onShow and updateSoftKeys build a bar with only a right label
 * and reduce the panel height by its size; paint draws that bar over the panel.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends ChatPanel implements KeyRefreshable {
    private AppController app;
    private Drawable softKeys;
    private Object returnTarget;
    private Font titleFont;
    private Font textFont;
    
    public HelpScreen(DisplayCanvas display) {
        super(display);
        app = AppController.instance;
        
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The log gets its label and is attached to the panel first; the addText calls below then
        // fill it in place.
        MessageLog log = new MessageLog();
        log.label = "Pomoc";
        setText(log);
        
        setBackgroundColor(0x0000FF);
        setBackground(ImageResources.getBackground());
        
        log.addText(ImageResources.wrapLines("Mam już konto:", titleFont, getWidth() - 10), titleFont, 0, 5);
        // The leading " \n" puts a blank line between the heading and its body text, and the
        // trailing "\n " adds one after the first section.
        log.addText(ImageResources.wrapLines(" \n" + "Jeśli posiadasz już konto w serwisie, wybierz \"Mam już konto\". " +
                "Dzięki temu będziesz mieć dostęp do wszystkich opcji Inspiro.\n ", textFont, getWidth() - 20), textFont, 0xFFFFFF, 10);
        
        log.addText(ImageResources.wrapLines("Załóż konto:", titleFont, getWidth() - 10), titleFont, 0, 5);
        log.addText(ImageResources.wrapLines(" \n" + "Jeśli nie posiadasz jeszcze konta w serwisie, wybierz \"Załóż konto\".", textFont, getWidth() - 20), textFont, 0xFFFFFF, 10);
        
        // Captured during construction, not in onShow, so the return target is the screen that was
        // current when this panel was built.
        this.returnTarget = app.display.getScreen();
    }
    
    public final void onLeftSoftKey() {
        app.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey() {
        app.display.setScreen(returnTarget);
    }

    public final void onShow() {
        // The left label is null, so only the right ("back") label is built; buildMenu may still
        // return null, which the check below allows for.
        softKeys = app.buildMenu(null, "Wróć");
        int height = getHeight();
        if (softKeys != null)
            height -= softKeys.getSize();
        setHeight(height);
    }

    public final void onHide() {
        // With the bar dropped, paint draws no soft keys until onShow or updateSoftKeys builds it
        // again.
        softKeys = null;
    }
    
    public final void updateSoftKeys() {
        softKeys = app.buildMenu(null, "Wróć");
        int height = getHeight();
        if (softKeys != null)
            height -= softKeys.getSize();
        setHeight(height);
        // Needed because the bar and the height changed while the panel may be on screen.
        requestRepaint();
    }
    
    public final void paint(Graphics g) {
        // The bar is painted after the panel content, so it sits on top of it.
        super.paint(g);
        if (softKeys != null)
            softKeys.paint(g);
    }

}
