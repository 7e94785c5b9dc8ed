package midlet;

import javax.microedition.lcdui.Font;

public final class TextLabel {
    String lines[];
    Font font;
    int padding;
    int maxLines;

    /**
     * A null array becomes an empty one, so getLines never returns null.
     */
    public TextLabel(String lines[], Font font, int padding, int maxLines) {
        if (lines == null) {
            this.lines = new String[0];
        } else {
            this.lines = lines;
        }
        this.font = font;
        this.padding = padding;
        this.maxLines = maxLines;
    }

    /**
     * Always uses padding 0 and maxLines 5, whatever values are passed.
     */
    public TextLabel(String line, Font font, int padding, int maxLines) {
        this(new String[]{line}, font, 0, 5);
    }

    public final String[] getLines() {
        return lines;
    }
}
