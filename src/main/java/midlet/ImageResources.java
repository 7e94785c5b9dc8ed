/*
 * Loads the app's images and lays out text. A static initializer loads the shared background. The
 * constructor loads one required icon, rethrowing any failure unchecked, and then loads the other
 * icons and the selection bars in one try block. Selection bars are tiled to the display width.
 * Static helpers scale an image into a box, wrap text first at newlines and then by font width,
 * draw or measure wrapped text, and turn one colour transparent. Top icons and the sr background
 * load on demand and fall back to a 1x1 image.
 */
package midlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageResources {
    /**
     * Stays null when the resource fails to load, since the IOException is swallowed.
     */
    private static Image background;

    static {
        try {
            background = Image.createImage("/res/background.jpg");
        } catch (IOException unused) {
        }
    }

    private AppController app;

    private Image userIcon;
    private Image mainMenuSelection;
    private Image userListSelection;
    private Image userListSelectionGrey;
    private Image myProfileIcon;
    private Image favoritesIcon;
    private Image blockedIcon;
    private Image chatIcon;
    private Image addFriendIcon;
    private Image newMessageIcon;
    private Image searchIcon;
    private Image statusAvailable;
    private Image statusNotAvailable;
    private Image statusFavAvailable;
    private Image statusFavNotAvailable;
    private Image statusAppAvailable;
    private Image statusWebAvailable;
    private Image statusConnected;
    private Image statusNotConnected;
    private Image srBackground;

    public ImageResources(AppController app) {
        this.app = app;

        try {
            this.newMessageIcon = Image.createImage("/res/new_message.png");
        } catch (IOException e) {
            // A missing new-message icon aborts construction. The throw keyword lets the compiler
            // see that this branch always leaves.
            throw rethrow(new IOException("Nie można załadować wymaganej grafiki!"));
        }

        try {
            // The first failing load ends the block, so that image and every image after it stay
            // null, and only a log line is written.
            this.mainMenuSelection = fillWidth(Image.createImage("/res/selections/selection_mainmenu.png"));
            this.userListSelection = fillWidth(Image.createImage("/res/selections/selection_userlist.png"));
            this.userListSelectionGrey = fillWidth(Image.createImage("/res/selections/selection_userlist_grey.png"));
            this.myProfileIcon = Image.createImage("/res/icons/listitem_moj_profil.png");
            this.favoritesIcon = Image.createImage("/res/icons/listitem_ulubieni.png");
            this.blockedIcon = Image.createImage("/res/icons/listitem_blokowani.png");
            this.chatIcon = Image.createImage("/res/icons/chat.png");
            this.addFriendIcon = Image.createImage("/res/icons/listitem_dodaj_znajomego.png");
            this.userIcon = Image.createImage("/res/icons/icon_user.png");
            this.searchIcon = Image.createImage("/res/icons/listitem_filtr_wyszukiwania_otoczenie.png");
            this.statusAvailable = Image.createImage("/res/statusicons/status_avail.png");
            this.statusNotAvailable = Image.createImage("/res/statusicons/status_not_avail.png");
            this.statusFavAvailable = Image.createImage("/res/statusicons/status_fav_avail.png");
            this.statusFavNotAvailable = Image.createImage("/res/statusicons/status_fav_not_avail.png");
            this.statusAppAvailable = Image.createImage("/res/statusicons/status_app_avail.png");
            this.statusWebAvailable = Image.createImage("/res/statusicons/status_web_avail.png");
            this.statusConnected = Image.createImage("/res/mystatus/status_connected.png");
            this.statusNotConnected = Image.createImage("/res/mystatus/status_not_connected.png");
        } catch (IOException ex) {
            app.log("BŁĄD podczas ladowania ImageResources!");
        }
    }

    private Image fillWidth(Image img) {
        // Images at least as wide as the display are returned as they are; narrower ones are
        // repeated side by side. Example: a 100-pixel bar on a 240-pixel display is drawn at x 0,
        // 100 and 200, and the last copy is clipped.
        if (img.getWidth() >= app.display.getWidth()) {
            return img;
        }

        Image out = Image.createImage(app.display.getWidth(), img.getHeight());
        final Graphics g = out.getGraphics();

        for (int x = 0; x < out.getWidth(); x += img.getWidth()) {
            g.drawImage(img, x, 0, Graphics.LEFT | Graphics.TOP);
        }

        // MIDP createImage(Image) returns an immutable image built from the mutable one drawn
        // above.
        return Image.createImage(out);
    }

    public static Image scaleToFit(final Image origImg, int maxImgWidth, int maxImgHeight) {
        // The box is first clamped to the source size, so images are never enlarged.
        if (maxImgWidth > origImg.getWidth()) {
            maxImgWidth = origImg.getWidth();
        }
        if (maxImgHeight > origImg.getHeight()) {
            maxImgHeight = origImg.getHeight();
        }
        // heightAtMaxWidth keeps the aspect ratio at maxImgWidth, and widthAtMaxHeight does so
        // at maxImgHeight. Example: 200x100 into 100x100 gives heightAtMaxWidth 50 and
        // widthAtMaxHeight 200, so the result is 100x50.
        final int heightAtMaxWidth = maxImgWidth * origImg.getHeight() / origImg.getWidth();
        final int widthAtMaxHeight = maxImgHeight * origImg.getWidth() / origImg.getHeight();
        // When the box is relatively wider than the image, the width shrinks instead of the
        // height. Example: 100x200 into 100x100 gives widthAtMaxHeight 50, so the result is 50
        // wide and 50*200/100 = 100 high. When neither side needs shrinking and the box equals the
        // source, an immutable copy is returned without resampling.
        if (maxImgWidth > widthAtMaxHeight) {
            maxImgWidth = widthAtMaxHeight;
            maxImgHeight = widthAtMaxHeight * origImg.getHeight() / origImg.getWidth();
        } else if (maxImgHeight > heightAtMaxWidth) {
            maxImgHeight = heightAtMaxWidth;
            origImg.getWidth();
            origImg.getHeight();
        } else if (maxImgWidth == origImg.getWidth() && maxImgHeight == origImg.getHeight()) {
            return Image.createImage(origImg);
        }

        final Image resizedImg = Image.createImage(maxImgWidth, maxImgHeight);
        final Graphics g = resizedImg.getGraphics();

        // Nearest-neighbour resampling. Each target pixel gets a 1x1 clip, and the whole source is
        // drawn offset so that source column x*srcW/dstW lands on it. Example: halving 200 to 100,
        // target x 10 gives offset 10 - 20 = -10, which puts source column 20 at x 10.
        for (int y = 0; y < resizedImg.getHeight(); y++) {
            for (int x = 0; x < resizedImg.getWidth(); x++) {
                g.setClip(x, y, 1, 1);

                final int dX = x - x * origImg.getWidth() / resizedImg.getWidth();
                final int dY = y - y * origImg.getHeight() / resizedImg.getHeight();

                g.drawImage(origImg, dX, dY, Graphics.LEFT | Graphics.TOP);
            }
        }

        return Image.createImage(resizedImg);
    }

    public static String[] wrapLines(final String text, final Font font, final int maxWidth) {
        // Wylamywanie po znakach nowego wersu
        final Vector strings = new Vector();
        int lastIndex = 0;
        int newIndex;
        while ((newIndex = text.indexOf('\n', lastIndex)) >= 0) {
            strings.addElement(text.substring(lastIndex, newIndex));
            lastIndex = newIndex + 1;
        }
        strings.addElement(text.substring(lastIndex));

        // Natrafianie odpowiedniej szerokości
        int totalLines = 0;
        for (int i = 0; i < strings.size(); i++) {
            // An empty segment wraps to no lines, so blank lines vanish unless they hold a space,
            // as AuthorsScreen's " \n" does.
            final String[] wrappedText = ImageResources.wrapLine((String) strings.elementAt(i), font, maxWidth);
            totalLines += wrappedText.length;
            // Each slot is replaced by its String[] so the flattening pass can copy the pieces in
            // order, with totalLines sizing the result.
            strings.setElementAt(wrappedText, i);
        }

        // Flattening
        final String[] lines = new String[totalLines];
        int offset = 0;
        for (int i = 0; i < strings.size(); i++) {
            final String[] segment = (String[]) strings.elementAt(i);
            System.arraycopy(segment, 0, lines, offset, segment.length);
            offset += segment.length;
        }
        return lines;
    }

    private static String[] wrapLine(final String text, final Font font, final int maxWidth) {
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        final Vector wrappedText = new Vector();
        int startIndex = 0;

        while (true) {
            int endIndex = text.length();
            int areSpacesDeleted = 0;
            // Shortens the line while it is too wide and longer than one character: first back to
            // the previous space, which the line then drops, otherwise by single characters.
            // Example: if "aa bb cc" is too wide but "aa bb" fits, the first line is "aa bb" and
            // wrapping resumes at "cc".
            while (font.stringWidth(text.substring(startIndex, endIndex)) > maxWidth && endIndex - 1 > startIndex) {
                // step back to the previous space
                while (endIndex > startIndex) {
                    endIndex--;
                    if (text.charAt(endIndex) == ' ') {
                        break;
                    }
                }
                if (endIndex == startIndex) {
                    // no usable space, cut between characters
                    for (endIndex = text.length(); font.stringWidth(text.substring(startIndex, endIndex)) > maxWidth && endIndex - 1 > startIndex; endIndex--) {
                    }
                    // Character cutting restarts from the end of the text and keeps at least one
                    // character, so an over-wide single character still forms its own line and the
                    // loop always advances.
                    areSpacesDeleted = 0;
                } else {
                    areSpacesDeleted = 1;
                }
            }
            wrappedText.addElement(text.substring(startIndex, endIndex));
            // Skips the space the break was made at; after a character cut nothing is skipped.
            startIndex = areSpacesDeleted == 1 ? endIndex + 1 : endIndex;

            if (startIndex >= text.length()) {
                String[] result = new String[wrappedText.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (String) wrappedText.elementAt(i);
                }
                return result;
            }
        }
    }

    public static int drawWrappedText(final String text, final Graphics g, final Font font, final int color, int x, int y, int width) {
        final String[] lines;
        if ((lines = wrapLines(text, font, width)) == null) {
            return 0;
        }
        // Draws one line per font height downward from y and returns the height used, the same
        // value wrappedTextHeight gives for the same arguments.
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
            y += font.getHeight();
        }
        return lines.length * font.getHeight();
    }

    public static int wrappedTextHeight(final String text, final Font font, final int width) {
        // Wraps the text only to count its lines.
        return wrapLines(text, font, width).length * font.getHeight();
    }

    /**
     * Only the first pixelCount pixels are checked, and only exact matches on the opaque colour
     * become fully transparent. On OutOfMemoryError it collects garbage, pauses 100 ms and returns
     * src unchanged.
     */
    private static Image makeColorTransparent(final Image src, final int colour, final int tolerance, final int pixelCount) {
        try {
            final int rgb[] = new int[src.getWidth() * src.getHeight()];
            src.getRGB(rgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
            // getRGB pixels carry alpha, so the colour is compared with full opacity set. Example:
            // colour 0x123456 matches pixels equal to 0xFF123456.
            final int blendedColour = colour | 0xff000000;
            for (int i = 0; i < pixelCount; i++) {
                if (rgb[i] == blendedColour) {
                    rgb[i] = 0;
                }
            }
            // processAlpha true keeps the zeroed pixels transparent in the new image.
            return Image.createRGBImage(rgb, src.getWidth(), src.getHeight(), true);
        } catch (OutOfMemoryError error) {
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            return src;
        }
    }

    public static Image makeTransparent(final Image src, final int colour) {
        // Passes width × height as the count, so every pixel is checked.
        return makeColorTransparent(src, colour, 0, src.getWidth() * src.getHeight());
    }

    public final Image getStatusIcon(final int status) {
        // Only status 1 selects the not-connected icon, and any other value selects the connected
        // one.
        switch (status) {
            case 1:
                return statusNotConnected;

            default:
                return statusConnected;
        }
    }

    public static Image getBackground() {
        return background;
    }

    public final Image getUserIcon() {
        return userIcon;
    }

    public final Image getMainMenuSelection() {
        return mainMenuSelection;
    }

    public final Image getUserListSelection() {
        return userListSelection;
    }

    public final Image getUserListSelectionGrey() {
        return userListSelectionGrey;
    }

    public final Image getMyProfileIcon() {
        return myProfileIcon;
    }

    public final Image getFavoritesIcon() {
        return favoritesIcon;
    }

    public final Image getBlockedIcon() {
        return blockedIcon;
    }

    public final Image getChatIcon() {
        return chatIcon;
    }

    public final Image getUnusedIcon() {
        return null;
    }

    public static Image getTopMainIcon() {
        // Top icons are loaded from resources on every call without caching. A missing file gives
        // a 1x1 mutable image instead of an exception.
        try {
            return Image.createImage("/res/topicons/topmenu_main.png");
        } catch (IOException e) {
            return Image.createImage(1, 1);
        }
    }

    public static Image getTopMainBtIcon() {
        try {
            return Image.createImage("/res/topicons/topmenu_main_bt.png");
        } catch (IOException e) {
            return Image.createImage(1, 1);
        }
    }

    public static Image getTopEnvironmentIcon() {
        try {
            return Image.createImage("/res/topicons/topmenu_otoczenie.png");
        } catch (IOException e) {
            return Image.createImage(1, 1);
        }
    }

    public static Image getTopGgIcon() {
        try {
            return Image.createImage("/res/topicons/topmenu_gg.png");
        } catch (IOException e) {
            return Image.createImage(1, 1);
        }
    }

    public final Image getAddFriendIcon() {
        return addFriendIcon;
    }

    public final Image getNewMessageIcon() {
        return newMessageIcon;
    }

    public final Image getSearchIcon() {
        return searchIcon;
    }

    public final Image getStatusAvailable() {
        return statusAvailable;
    }

    public final Image getStatusNotAvailable() {
        return statusNotAvailable;
    }

    public final Image getStatusFavAvailable() {
        return statusFavAvailable;
    }

    public final Image getStatusFavNotAvailable() {
        return statusFavNotAvailable;
    }

    public final Image getStatusAppAvailable() {
        return statusAppAvailable;
    }

    public final Image getStatusWebAvailable() {
        return statusWebAvailable;
    }

    public final Image getStatusConnected() {
        return statusConnected;
    }

    public final Image getStatusNotConnected() {
        return statusNotConnected;
    }

    public final Image getSrBackground() {
        // Loaded on first use and cached, including the 1x1 fallback, so a failed load is not
        // tried again.
        if (this.srBackground == null) {
            try {
                this.srBackground = Image.createImage("/res/sr/background.jpg");
            } catch (IOException e) {
                this.srBackground = Image.createImage(1, 1);
            }
        }
        return this.srBackground;
    }

    // lets a checked exception leave a constructor that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
