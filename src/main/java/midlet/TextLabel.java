/*
 * Holds lines of text with a font, colour and x position. The array constructor turns null into an
 * empty array, so getLines returns an empty array rather than null.
 */
package midlet;

import javax.microedition.lcdui.Font;

public final class TextLabel {
    String lines[];
    Font font;
    int color;
    int x;

    public TextLabel(String lines[], Font font, int color, int x) {
        if (lines == null) {
            this.lines = new String[0];
        } else {
            this.lines = lines;
        }
        this.font = font;
        this.color = color;
        this.x = x;
    }

    /**
     * Always uses color 0 and x 5, whatever values are passed.
     */
    public TextLabel(String line, Font font, int color, int x) {
        this(new String[]{line}, font, 0, 5);
    }

    public final String[] getLines() {
        // Returns the stored array itself, so changes made by the caller show in the label.
        return lines;
    }
}
