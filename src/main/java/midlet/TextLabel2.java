/*
 * Holds a label's text lines and an optional layered icon. Constructors given a plain Image wrap
 * it as the single layer of a new ImageLayers sized to it, and a null image leaves no icon. The
 * bold medium system font is a static field shared by all instances.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TextLabel2 {

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private String[] texts;
    private ImageLayers icon;

    public TextLabel2(String[] texts, ImageLayers icon) {
        this.icon = icon;
        this.texts = texts;
    }

    public TextLabel2(String[] texts, Image image) {
        this.texts = texts;
        if (image == null) {
            return;
        }
        this.icon = new ImageLayers(image.getWidth(), image.getHeight());
        this.icon.addLayer(image, 0, 0);
    }

    public TextLabel2(String text, Image image) {
        this(new String[] {text}, image);
    }

    public final void setTexts(String[] texts) {
        // The array is stored as given, so later changes to it show in the label.
        this.texts = texts;
    }

    public final void setText(String text) {
        this.texts = new String[] {text};
    }

    public final String[] getTexts() {
        return this.texts;
    }

    public final void setIconImage(Image image) {
        if (image == null) {
            this.icon = null;
            return;
        }
        this.icon = new ImageLayers(image);
    }

    public final void setIcon(ImageLayers icon) {
        this.icon = icon;
    }

    public final ImageLayers getIcon() {
        return this.icon;
    }
}
