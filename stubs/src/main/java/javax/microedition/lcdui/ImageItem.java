/* Stand-in for MicroEmulator 2.0.4's ImageItem (microemu-midp), the same but for the device's faults
 * that hide an image's item commands (mended in CommandItem); a focused image has a frame. */
package javax.microedition.lcdui;

public class ImageItem extends CommandItem {
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_CENTER = 3;
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;

    Image img;
    String altText;
    private int appearanceMode;

    public ImageItem(String label, Image img, int layout, String altText) {
        this(label, img, layout, altText, PLAIN);
    }

    public ImageItem(String label, Image img, int layout, String altText, int appearanceMode) {
        super(label);
        setLayout(layout);
        if (appearanceMode != PLAIN && appearanceMode != HYPERLINK && appearanceMode != BUTTON)
            throw new IllegalArgumentException();
        setImage(img);
        this.altText = altText;
        this.appearanceMode = appearanceMode;
    }

    public String getAltText() {
        return altText;
    }

    public int getAppearanceMode() {
        return appearanceMode;
    }

    public Image getImage() {
        return img;
    }

    public int getLayout() {
        return super.getLayout();
    }

    public void setAltText(String text) {
        altText = text;
    }

    public void setImage(Image img) {
        if (img != null && img.isMutable())
            img = Image.createImage(img);
        this.img = img;
        repaint();
    }

    public void setLayout(int layout) {
        super.setLayout(layout);
    }

    int getHeight() {
        return img == null ? super.getHeight() : super.getHeight() + img.getHeight();
    }

    int paint(Graphics g) {
        super.paintContent(g);
        if (img != null) {
            int top = super.getHeight();
            g.translate(0, top);
            // The whole layout value is compared with LAYOUT_RIGHT and LAYOUT_CENTER. A layout
            // that also carries LAYOUT_NEWLINE_BEFORE or LAYOUT_NEWLINE_AFTER is therefore drawn
            // at the left, although MIDP lets those directives combine with an alignment.
            if (layout == LAYOUT_RIGHT)
                g.drawImage(img, owner.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            else if (layout == LAYOUT_CENTER)
                g.drawImage(img, owner.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            else
                g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (hasFocus())
                g.drawRect(0, 0, owner.getWidth() - 1, img.getHeight() - 1);
            g.translate(0, -top);
        }
        return getHeight();
    }
}
