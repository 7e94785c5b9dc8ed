/* Stand-in for MicroEmulator 2.0.4's J2SEImmutableImage (microemu-javase-swing), the same but for one
 * device fault: it kept the AWT image of Image.createImage(byte[], ...), which decodes in the
 * background and replays an animated GIF's frames for ever, so a drawImage drew nothing or a frame in
 * the making and a screen that is painted once stayed blank (the stored popup ad, a GIF from RMS).
 * Here the pixels are taken once, in full: a GIF's first frame, as MIDP gives it. */
package org.microemu.device.j2se;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class J2SEImmutableImage extends javax.microedition.lcdui.Image {
    private final BufferedImage img;

    public J2SEImmutableImage(java.awt.Image source) {
        PixelGrabber grabber = new PixelGrabber(source, 0, 0, -1, -1, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int w = grabber.getWidth(), h = grabber.getHeight();
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
    }

    public J2SEImmutableImage(J2SEMutableImage image) {
        BufferedImage source = (BufferedImage) image.getImage();
        img = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        img.getGraphics().drawImage(source, 0, 0, null);
    }

    public java.awt.Image getImage() {
        return img;
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            img.getRGB(x, y, width, height, rgbData, offset, scanlength);
        }
    }
}
