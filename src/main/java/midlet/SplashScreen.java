/*
 * Splash canvas that draws its whole picture once into an off-screen buffer, then copies that
 * buffer on every paint. setProgress fills a progress bar inside the same buffer. The constructor
 * loads the logo and text images; if either fails, paint draws a plain text fallback instead.
 * loadResources builds an alternative buffer with an extra logo at the top and a "Powered by:"
 * caption. The logo and text images are dropped once drawn, since the buffer holds the picture.
 */
package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
        extends CanvasScreen {

    private Image logo;
    private Image text;
    private Image background;
    private boolean failed;
    private Image buffer;
    private Graphics bufferGraphics;
    private boolean loaded;
    /**
     * Pixels per percent of the bar; barX centres the bar's 100 * step pixels.
     */
    private int step;
    private int barX;
    private int barY;

    public SplashScreen(AppController controller) {
        super(controller.display);

        try {
            logo = Image.createImage("/res/splash/logo.png");
            text = Image.createImage("/res/splash/text.png");
            background = ImageResources.getBackground();
        } catch (IOException ioex) {
            failed = true;
        }
    }

    public final void loadResources() {
        Image srLogo;
        try {
            srLogo = Image.createImage("/res/sr/logo.jpg");
            logo = Image.createImage("/res/splash/logo.png");
            text = Image.createImage("/res/splash/text.png");
            background = AppController.instance.imageResources.getSrBackground();
        } catch (final IOException e) {
            e.printStackTrace();
            // On a load failure, nothing is drawn and the buffer fields keep their earlier values.
            return;
        }

        // For width 176, step is 1 and barX is 38; for width 240, step is 2 and barX is 20. barY
        // leaves 19 pixels at the bottom.
        step = (getWidth() - 20) / 100;
        barX = (getWidth() - ((step) * 100)) / 2;
        barY = getHeight() - 19;

        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();

        bufferGraphics.setColor(0x0000ff);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        int logoY;
        int textY;
        // Centres logo and text vertically as one block with a 10 px gap. logoY is the logo's top.
        // For height 208, logo 40 and text 20: 69 and 119.
        textY = (logoY = getHeight() / 2 - (logo.getHeight() + text.getHeight() + 10) / 2) + logo.getHeight() + 10;

        bufferGraphics.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        bufferGraphics.drawImage(srLogo, getWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);

        bufferGraphics.setColor(0xffffff);
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

        bufferGraphics.drawString("Powered by:", 5, logoY - 5, Graphics.BOTTOM | Graphics.LEFT);

        bufferGraphics.drawImage(logo, getWidth() / 2, logoY, Graphics.TOP | Graphics.HCENTER);
        // Released once drawn, because the buffer keeps the picture.
        logo = null;

        bufferGraphics.drawImage(text, getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
        text = null;

        bufferGraphics.setColor(0x000000);
        // The outline lies one pixel outside the 9-pixel-high fill area on every side.
        bufferGraphics.drawRect(barX - 1, barY - 1, 100 * step + 1, 10);
    }

    public final void paint(Graphics g) {
        // The layout is built only on the first paint; later paints just copy the buffer.
        if (!loaded) {
            loaded = true;
            step = (getWidth() - 20) / 100;
            barX = (getWidth() - ((step) * 100)) / 2;
            barY = getHeight() - 19;

            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();

            bufferGraphics.setColor(0x0000ff);
            bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

            if (failed) {
                bufferGraphics.setColor(0xffffff);
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                bufferGraphics.setFont(font);
                bufferGraphics.drawString("INSPIRO", getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                bufferGraphics.setColor(0x000000);
                int textY;
                int logoY;
                textY = (logoY = getHeight() / 2 - (logo.getHeight() + text.getHeight() + 10) / 2) + logo.getHeight() + 10;

                if (background != null) {
                    bufferGraphics.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                bufferGraphics.drawImage(logo, getWidth() / 2, logoY, Graphics.TOP | Graphics.HCENTER);
                logo = null;

                bufferGraphics.drawImage(text, getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
                text = null;
            }

            // Drawn in the current colour: white after the fallback text, black otherwise.
            bufferGraphics.drawRect(barX - 1, barY - 1, 100 * step + 1, 10);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void setProgress(final int percent) {
        if (bufferGraphics == null) {
            return;
        }
        // The fill starts at barX each time, so a smaller percent than before leaves the longer bar
        // visible. It does nothing before the buffer exists.
        bufferGraphics.fillRect(barX, barY, percent * step, 9);
        requestRepaint();
    }

}
