/*
 * Hosts the app's screens on one full-screen MIDP canvas and passes input and lifecycle events to
 * the current CanvasScreen. setScreen and getScreen switch between these screens and ordinary
 * Displayables. keyPressed and pointerPressed turn soft keys into onLeftSoftKey or onRightSoftKey
 * and pass other keys on. paint draws the screen into an off-screen image the size of the canvas
 * and copies it out, and builds a new image after each size change.
 */
package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Klasa canvas'a wyświetlania.
 */
public final class DisplayCanvas extends Canvas {
    /**
     * Serves both ordinary Displayables and this canvas. setScreen and getScreen compare its
     * current item against this canvas.
     */
    public Display display;
    private CanvasScreen currentScreen;

    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * sizeChanged clears this, so the next paint builds a back buffer at the new size.
     */
    private boolean bufferReady;

    public DisplayCanvas(Display display) {
        this.display = display;
        setFullScreenMode(true);
    }

    /**
     * Displayables go straight to the Display. Anything else must be a CanvasScreen, detected by
     * the ClassCastException. The old screen gets onHide first. If the canvas is already shown,
     * the new screen gets onShow and a repaint; otherwise the canvas's showNotify calls
     * onShow.
     */
    public final synchronized void setScreen(Object source) {
        try {
            display.setCurrent((Displayable) source);
        } catch (ClassCastException error) {
            CanvasScreen screen = (CanvasScreen) source;
            if (currentScreen != null) {
                currentScreen.onHide();
            }
            currentScreen = screen;

            if (display.getCurrent() == this) {
                currentScreen.onShow();
                repaint();
            } else {
                display.setCurrent(this);
            }
        }
    }

    public final synchronized Object getScreen() {
        // When another Displayable is on top, that Displayable is returned rather than
        // currentScreen. AuthorsScreen keeps the result and later hands it back to setScreen.
        if (display.getCurrent() == this) {
            return currentScreen;
        }
        return display.getCurrent();
    }

    public final void keyPressed(int keyCode) {
        // MIDP getGameAction throws IllegalArgumentException for an invalid key code. gameAction
        // then stays 0, which matches neither DOWN nor FIRE.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (currentScreen == null) {
            return;
        }

        // Left soft key codes differ by handset: -21, -10, -6, or -1 with FIRE. The right key is
        // -22, -11, -7, or -4 with FIRE. -6 is ignored when it maps to DOWN.
        if (keyCode == -21 || keyCode == -10) {
            currentScreen.onLeftSoftKey();
            return;
        }
        if (keyCode == -22 || keyCode == -11) {
            currentScreen.onRightSoftKey();
            return;
        }
        if (keyCode == -6 && gameAction != Canvas.DOWN) {
            currentScreen.onLeftSoftKey();
            return;
        }
        if (keyCode == -7) {
            currentScreen.onRightSoftKey();
            return;
        }
        if (keyCode == -1 && gameAction == Canvas.FIRE) {
            currentScreen.onLeftSoftKey();
            return;
        }
        if (keyCode == -4 && gameAction == Canvas.FIRE) {
            currentScreen.onRightSoftKey();
            return;
        }
        // Every key not taken as a soft key reaches the screen unchanged, including -6 when it
        // maps to DOWN.
        currentScreen.keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        if (currentScreen == null) {
            return;
        }

        // The touch zones lie in the bottom 20 pixels. Example on a 240x320 canvas: a tap at (120,
        // 310) is above 300 and between 95 and 145, so it becomes key -5. Taps outside the three
        // zones are ignored.
        if (x < 50 && y > getHeight() - 20) {
            currentScreen.onLeftSoftKey();
            return;
        }
        if (x > getWidth() - 50 && y > getHeight() - 20) {
            currentScreen.onRightSoftKey();
            return;
        }
        if (x > getWidth() / 2 - 25 && x < getWidth() / 2 + 25 && y > getHeight() - 20) {
            currentScreen.keyPressed(-5);
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (currentScreen == null) {
            return;
        }
        // Repeats skip the soft-key mapping.
        currentScreen.keyRepeated(keyCode);
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        if (currentScreen == null) {
            return;
        }
        currentScreen.onShow();
    }

    protected final void hideNotify() {
        if (currentScreen == null) {
            return;
        }
        currentScreen.onHide();
    }

    protected final void sizeChanged(int width, int height) {
        bufferReady = false;
        if (currentScreen == null) {
            return;
        }
        currentScreen.onSizeChanged();
    }

    protected final synchronized
    void paint(javax.microedition.lcdui.Graphics g) {
        if (!bufferReady) {
            bufferReady = true;
            // The screen always paints into this buffer, never into g. Because paint and setScreen
            // are synchronized, the screen cannot be swapped while it draws.
            backBuffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = backBuffer.getGraphics();
        }
        if (currentScreen == null) {
            return;
        }
        currentScreen.paint(bufferGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
}
