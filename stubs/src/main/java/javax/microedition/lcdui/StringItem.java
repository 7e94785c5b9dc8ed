/* Stand-in for MicroEmulator 2.0.4's StringItem (microemu-midp), the same but for the device's faults
 * that hide a text's item commands (mended in CommandItem); a focused text has a frame. */
package javax.microedition.lcdui;

public class StringItem extends CommandItem {
    StringComponent stringComponent;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        stringComponent = new StringComponent(text);
    }

    public int getAppearanceMode() {
        return PLAIN;
    }

    public Font getFont() {
        return Font.getDefaultFont();
    }

    public void setFont(Font font) {
    }

    public void setPreferredSize(int width, int height) {
    }

    public String getText() {
        return stringComponent.getText();
    }

    public void setText(String text) {
        stringComponent.setText(text);
        repaint();
    }

    int getHeight() {
        return super.getHeight() + stringComponent.getHeight();
    }

    int paint(Graphics g) {
        super.paintContent(g);
        g.translate(0, super.getHeight());
        stringComponent.paint(g);
        g.translate(0, -super.getHeight());
        if (hasFocus())
            g.drawRect(0, 0, owner.getWidth() - 1, getHeight() - 1);
        return getHeight();
    }
}
