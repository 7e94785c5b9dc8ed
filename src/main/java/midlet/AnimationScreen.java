/*
 * Full-screen canvas that shows one ad image, or cycles an AdLoader's frames on its own thread,
 * above a strip with Menu and Back labels. The screen shown when it is built is kept so that Back
 * can return to it. Menu opens an AdMenu for this screen. The animation thread runs until onHide
 * clears running.
 */
package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationScreen
        extends CanvasScreen
        implements Runnable {

    static {
        new Command("Wróć", Command.BACK, 1);
    }

    private AppController controller = AppController.instance;
    private Image frame;
    Object previousScreen;
    private boolean running = true;
    private int frameIndex = -1;
    AdLoader loader;

    private AnimationScreen(AppController controller) {
        super(controller.display);

        // Read before this screen is set, so it holds the screen being left.
        this.previousScreen = controller.display.getScreen();
    }

    public AnimationScreen(AppController controller, Image img) {
        this(controller);
        // Scaled to the area above the label strip, which is the font height plus 2 pixels.
        frame = ImageResources.scaleToFit(img, getWidth(), getHeight() - SoftKeyLabel.plainFont.getHeight() - 2);
    }

    public AnimationScreen(AppController controller, AdLoader loader) {
        this(controller);
        this.loader = loader;
        frame = loader.getImage(0);
        startAnimation();
    }

    final void startAnimation() {
        if (loader == null) {
            return;
        }
        // A single frame needs no thread, because the constructor has already set the first frame.
        if (loader.getImageCount() != 1) {
            new Thread(this).start();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x0000ff);
        g.fillRect(0, 0, getWidth(), getHeight());

        Image bg;
        if ((bg = ImageResources.getBackground()) != null) {
            g.drawLine(0, getHeight(), getWidth(), getHeight());
            // The background is centred on the screen.
            g.drawImage(bg, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Centred in the area above the labels. With height 200 and font height 14, y is (200 -
        // 16) / 2 = 92.
        g.drawImage(frame, getWidth() / 2, (getHeight() - SoftKeyLabel.plainFont.getHeight() - 2) / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(SoftKeyLabel.plainFont);
        g.setColor(0xffffff);
        // The labels are pinned to the bottom corners.
        g.drawString("Wróć", getWidth() - 1, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString("Menu", 1, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void run() {
        while (running) {
            frameIndex++;
            // frameIndex starts at -1, so the first pass shows frame 0, and the index wraps back
            // to 0 after the last frame.
            if (frameIndex == loader.getImageCount()) {
                frameIndex = 0;
            }

            frame = loader.getImage(frameIndex);

            requestRepaint();
            try {
                // Each frame stays on screen for its own delay from the loader.
                Thread.sleep(loader.getDelay(frameIndex));
            } catch (InterruptedException e) {
            }
        }
    }

    public final void onLeftSoftKey() {
        controller.display.setScreen(new AdMenu(controller.display, this));
    }

    public final void onRightSoftKey() {
        // Clears the current ad before returning to the saved screen.
        controller.adManager.current = null;
        controller.display.setScreen(previousScreen);
    }

    @Override
    public final void onHide() {
        running = false;
    }
}
