/*
 * A canvas showing a nearby user's short profile. It has a fixed header with a centred, underlined
 * title, and beneath it a scrollable column: the photo, then rows for nick, age, gender,
 * description and ID. Each row is drawn once into an image filled with 0x0000FF, made transparent
 * on that colour, and wrapped in an ImageSprite. The header sprites go into headerLayers and the
 * rest into contentLayers. paint stacks the rows from scrollY with 10 px gaps and clips the
 * content between the header and the soft key bar, then draws the header last. Up and Down move
 * scrollY by one baseline height, but only while part of the column still lies outside the visible
 * area.
 */
package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

public final class ShortProfileScreen extends CanvasScreen implements CommandListener, KeyRefreshable {
    private ImageSprite titleLayer;
    private ImageSprite nickLayer;
    private ImageSprite ageLayer;
    private ImageSprite genderLayer;
    private ImageSprite descriptionLayer;
    private ImageSprite idLayer;
    private ImageSprite contentBackground;
    private ImageSprite headerBackground;
    private ImageSprite photoLayer;

    private AppController app;
    private NearbyUser profile;
    private ContactMenu parent;
    private Drawable softKeys;

    private Command closeCommand = new Command("Wróc", Command.EXIT, 0);

    private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Static, and rewritten by each row builder, by buildTitleLayer and by paint; the title
     * image's height depends on the value it holds when buildTitleLayer runs.
     */
    private static int baselineHeight;

    private LayerManager headerLayers;
    private LayerManager contentLayers;

    /**
     * The screen y at which the photo, the top of the column, is placed; paint works out every
     * other row from it.
     */
    private int scrollY;
    private static int scrollStep;
    /**
     * When true, the next paint moves the column back under the header and sets the left margin.
     */
    private boolean needsLayout;
    private int marginX;

    public ShortProfileScreen(AppController app, NearbyUser profile, ContactMenu parent) {
        super(app.display);
        this.app = app;
        this.profile = profile;
        this.parent = parent;
        scrollStep = 6;
        needsLayout = true;
        
        try {
            photoLayer = buildPhotoLayer();
            contentBackground = buildBackgroundLayer();
            titleLayer = buildTitleLayer();
            nickLayer = buildFieldLayer("Nick: ", profile.getTitle());
            ageLayer = buildFieldLayer("Wiek: ", String.valueOf(profile.getAge()));
            if (profile.isMale())
                genderLayer = buildFieldLayer("Płeć: ", "Mężczyzna");
            else
                genderLayer = buildFieldLayer("Płeć: ", "Kobieta");
            // An empty description is replaced by fixed placeholder text instead of leaving a
            // blank value.
            if (profile.getDescription((byte) 1).equals(""))
                descriptionLayer = buildFieldLayer("Opis: ", "Dane nie uzupełnione przez użytkownika!");
            else
                descriptionLayer = buildFieldLayer("Opis: ", profile.getDescription((byte) 1));
            idLayer = buildFieldLayer("ID: ", String.valueOf(profile.getUid()));

            // the title is rebuilt once the baseline height is known
            titleLayer = buildTitleLayer();
            headerBackground = buildBackgroundLayer();
            headerLayers = new LayerManager();
            contentLayers = new LayerManager();

            // Lower indices are drawn on top, so the title is painted over the header background.
            headerLayers.insert(titleLayer, 0);
            headerLayers.insert(headerBackground, 1);

            contentLayers.insert(photoLayer, 0);
            contentLayers.insert(nickLayer, 1);
            // Each insert at index 2 pushes earlier ones down. The final order is photo, nick, id,
            // description, gender, age, background, and the background at the last index is painted
            // beneath all the others.
            contentLayers.insert(contentBackground, 2);
            contentLayers.insert(ageLayer, 2);
            contentLayers.insert(genderLayer, 2);
            contentLayers.insert(descriptionLayer, 2);
            contentLayers.insert(idLayer, 2);
            // The header view covers the full width and the title height plus a 10 px gap.
            headerLayers.setViewWindow(0, 0, getWidth(), titleLayer.getHeight() + 10);

        } catch (Exception e) {
            e.printStackTrace();
            // A screen without its layers cannot paint: the caller does not show it.
            throw new RuntimeException(e.toString());
        }

        app.log("1 poszlo Pokaz");
    }

    private ImageSprite buildPhotoLayer() {
        Image photo = null;
        try {
            // If scaling below runs out of memory, photo already holds the unscaled image from
            // getImage, and that image is used.
            photo = this.profile.getImage();
            if (photo == null) {
                photo = app.imageResources.getUserIcon();
            } else {
                photo = ImageResources.scaleToFit(profile.getImage(), getWidth() - 10, getHeight() - 20);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
            }
        }
        // Reached when no image could be obtained; a single blue pixel is used. Unlike the text
        // rows, it is not made transparent.
        if (photo == null) {
            photo = Image.createImage(1, 1);
            Graphics g = photo.getGraphics();
            g.setColor(0x0000FF);
            g.fillRect(0, 0, photo.getWidth(), photo.getHeight());
        }
        return new ImageSprite(this, photo);
    }

    private ImageSprite buildBackgroundLayer() {
        // The shared background image, with the same one-pixel fallback when none is available.
        Image block = ImageResources.getBackground();
        if (block == null) {
            block = Image.createImage(1, 1);
            Graphics g = block.getGraphics();
            g.setColor(0x0000FF);
            g.fillRect(0, 0, block.getWidth(), block.getHeight());
        }
        return new ImageSprite(this, block);
    }

    /**
     * The row height comes from wrapping at full width, or from the value's own wrap where that is
     * taller. If label and value together are wider than width - 2 * padX (240 px screen: padX 16,
     * limit 208), one baseline + 5 px is added and the value moves to a second line indented by
     * 2 * padX.
     */
    private ImageSprite buildFieldLayer(String title, String text) {
        int padX = getWidth() / 15;
        boolean tooMuch = false;
        // At least the height of the text as drawn below, wrapped at its own width.
        int h = Math.max(ImageResources.wrappedTextHeight(title+text, titleFont, getWidth()),
                ImageResources.wrappedTextHeight(text, textFont, getWidth()-padX*4));
        String line = title+text;
        // A 1x1 image supplies a Graphics whose default font is used for measuring; the label is
        // measured with that default font, not with titleFont.
        Image probe = Image.createImage(1, 1);
        Graphics measure = probe.getGraphics();
        baselineHeight = measure.getFont().getBaselinePosition();
        // text that does not fit next to the label goes to a second line
        if (measure.getFont().stringWidth(line) > getWidth()-padX*2) {
            h += baselineHeight + 5;
            tooMuch = true;
        }
        // The row is as wide as the screen and exactly as tall as the height worked out above.
        Image row = Image.createImage(getWidth(), h);
        Graphics g = row.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, row.getWidth(), row.getHeight());
        baselineHeight = g.getFont().getBaselinePosition();
        
        scrollStep = 2;
        // The label is drawn in colour 0 at x = padX, wrapped within the screen width minus padX.
        ImageResources.drawWrappedText(title, g, titleFont, 0, padX, 0, getWidth()-padX);
        g.setFont(textFont);
        if (tooMuch) {
            ImageResources.drawWrappedText(text, g, textFont, 0xFFFFFF, padX * 2, baselineHeight + 5, getWidth()-padX*4);
            System.out.println("tooMuch");
        } else
            ImageResources.drawWrappedText(text, g, textFont, 0xFFFFFF, padX + titleFont.stringWidth(title), 0, getWidth()-padX*4);

        // Every 0x0000FF pixel, including the whole fill, becomes transparent, so only the text
        // shows over the background.
        Image transparent = ImageResources.makeTransparent(row, 0x0000FF);
        return new ImageSprite(this, transparent);
    }

    private ImageSprite buildTitleLayer() {
        int h, w, padX;
        w = getWidth();
        // Twice the baseline plus 2. With a baseline of 12, the block is 26 px tall, the title's
        // baseline sits at 12 + 3 = 15, and the underline fills y 24 to 25.
        h = (baselineHeight<<1)+2;
        // With a 240 px screen, padX is 40, so the 2 px underline runs from x 40 for 160 px.
        padX = getWidth() / 6;
        Image block = Image.createImage(w, h);
        Graphics g = block.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, block.getWidth(), block.getHeight());
        baselineHeight = g.getFont().getBaselinePosition();

        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString("Profil Użytkownika", w/2, baselineHeight+baselineHeight/4, Graphics.HCENTER | Graphics.BASELINE);
        g.fillRect(padX, (baselineHeight<<1), w - 2*padX, 2);

        Image transparent = ImageResources.makeTransparent(block, 0x0000FF);
        return new ImageSprite(this, transparent);
    }

    protected final void paint(Graphics g) {
        // Taken from the canvas font on every paint, so scrolling moves by this font's baseline
        // height.
        baselineHeight = g.getFont().getBaselinePosition();
        Image background = ImageResources.getBackground();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (needsLayout) {
            marginX = 10;
            // The column starts just below the header: with a 26 px title it starts at y 36.
            scrollY = titleLayer.getHeight() + 10;
            needsLayout = false;
        }

        int y = scrollY;
        // The photo is centred horizontally, and each row begins 10 px below the bottom of the
        // previous one. With a 100 px photo and scrollY 36, the nick row starts at y 146.
        photoLayer.setPosition((getWidth()-photoLayer.getWidth())/2, y);
        y += photoLayer.getHeight() + 10;
        nickLayer.setPosition(marginX, y);
        y += nickLayer.getHeight() + 10;
        ageLayer.setPosition(marginX, y);
        y += ageLayer.getHeight() + 10;
        genderLayer.setPosition(marginX, y);
        y += genderLayer.getHeight() + 10;
        descriptionLayer.setPosition(marginX, y);
        y += descriptionLayer.getHeight() + 10;
        idLayer.setPosition(marginX, y);

        if (softKeys != null)
            contentLayers.setViewWindow(0, titleLayer.getHeight() + 10, getWidth(), getHeight() - softKeys.getSize() - (titleLayer.getHeight() + 10));
        else
            contentLayers.setViewWindow(0, titleLayer.getHeight() + 10, getWidth(), getHeight() - (titleLayer.getHeight() + 10));
        if (softKeys != null) {
            softKeys.paint(g);
        }
        // The view window's top-left is drawn at the same screen point as its layer coordinates,
        // so layer positions set above equal screen positions.
        contentLayers.paint(g, 0, titleLayer.getHeight() + 10);
        // Painted last, so rows that have scrolled up are hidden behind the header.
        headerLayers.paint(g, 0, 0);
    }

    public final void onShow() {
        softKeys = app.buildMenu(null, "Wróć");
    }

    public final void onHide() {
        softKeys = null;
    }

    public final void updateSoftKeys() {
        softKeys = app.buildMenu(null, "Wróć");
        requestRepaint();
    }

    public final void keyPressed(int key) {
        int gameCode = getGameAction(key);
        switch (gameCode) {
            case Canvas.UP: {
                // Scrolls up only while the photo's top is still above the header's bottom. The
                // position comes from the last paint, so each press moves by one baseline height.
                if (photoLayer.getY() < titleLayer.getHeight() + 10) {
                    scrollY += baselineHeight;
                    scrollStep++;
                }
                requestRepaint();
            } break;
            case Canvas.DOWN: {
                int buttonHeight = 0;
                if (softKeys != null)
                    buttonHeight = softKeys.getSize();
                
                // Scrolls down only while the ID row's bottom is lower than 5 px above the soft
                // key bar. With a 320 px screen and a 30 px bar, that means a bottom below y 285.
                if (idLayer.getY() + idLayer.getHeight() > getHeight() - buttonHeight - 5) {
                    scrollY -= baselineHeight;
                    scrollStep--;
                }
                requestRepaint();
            } break;
            default: {
                System.out.println("Key Code: " + gameCode);
            }
        }
    }

    public final void keyRepeated(int key) {
        // DisplayCanvas calls this for each repeat of a held key: one more step.
        keyPressed(key);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == closeCommand) {
            onRightSoftKey();
        }
    }

    public final void onLeftSoftKey() {
        app.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey() {
        // Returns to the ContactMenu passed in at construction.
        app.display.setScreen(parent);
    }
}
