package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows either one scaled image or a loop of AdLoader frames on its own thread. The back and menu
 * labels are drawn along the bottom edge.
 */
public final class AnimationScreen
        extends CanvasScreen
        implements Runnable {

    static {
        new Command("Wróć", Command.BACK, 1);
    }

    private AppController controller = AppController.instance;
    private Image frame;
    Object owner;
    private boolean running = true;
    private int frameIndex = -1;
    AdLoader frames;

    private AnimationScreen(AppController controller) {
        super(controller.display);

        this.owner = controller.display.getScreen();
    }

    public AnimationScreen(AppController controller, Image img) {
        this(controller);
        // Scales the image into the screen minus the label row (font height plus 2 px), so it
        // never overlaps the labels.
        frame = ImageResources.scaleToFit(img, getWidth(), getHeight() - SoftKeyLabel.plainFont.getHeight() - 2);
    }

    public AnimationScreen(AppController controller, AdLoader frames) {
        this(controller);
        this.frames = frames;
        frame = frames.getImage(0);
        startAnimation();
    }

    final void startAnimation() {
        if (frames == null) {
            return;
        }
        // A single frame needs no thread. Frame 0, set by the constructor, stays on screen.
        if (frames.getImageCount() != 1) {
            new Thread(AnimationScreen.this).start();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x0000ff);
        g.fillRect(0, 0, getWidth(), getHeight());

        Image bg;
        if ((bg = ImageResources.getBackground()) != null) {
            g.drawLine(0, getHeight(), getWidth(), getHeight());
            // Anchor 3 is HCENTER|VCENTER, so the background is centred on the screen.
            g.drawImage(bg, getWidth() / 2, getHeight() / 2, 3);
        }

        g.drawImage(frame, getWidth() / 2, (getHeight() - SoftKeyLabel.plainFont.getHeight() - 2) / 2, 3);
        g.setFont(SoftKeyLabel.plainFont);
        g.setColor(0xffffff);
        // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, pinning the labels to the bottom
        // corners.
        g.drawString("Wróć", getWidth() - 1, getHeight() - 1, 40);
        g.drawString("Menu", 1, getHeight() - 1, 36);
    }

    public final void run() {
        while (running) {
            // frameIndex starts at -1, so the first pass shows frame 0. After the last frame it
            // wraps back to 0.
            frameIndex++;
            if (frameIndex == frames.getImageCount()) {
                frameIndex = 0;
            }

            frame = frames.getImage(frameIndex);

            requestRepaint();
            try {
                // Each frame stays up for its own delay. An interrupt only cuts that wait short.
                Thread.sleep(frames.getDelay(frameIndex));
            } catch (InterruptedException e) {
            }
        }
    }

    public final void onLeftSoftKey() {
        controller.display.setScreen(new AdMenu(controller.display, this));
    }

    public final void onRightSoftKey() {
        controller.adManager.current = null;
        controller.display.setScreen(owner);
    }

    @Override
    public final void onHide() {
        // Clearing running ends the loop after the current sleep.
        running = false;
    }
}
