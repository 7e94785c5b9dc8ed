/*
 * Loads the status icon images once and maps numeric status codes to them. Two 5 by 5 dots are
 * drawn in code. The icons load in order inside one try, so if one resource fails, it and every
 * icon after it stay null, and their getters return null. The dots are built after the try and
 * exist either way.
 */
package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusIcons {

    private Image availIcon;
    /**
     * The descr and blocked icons have no getter of their own and are reached only through
     * getIcon.
     */
    private Image availDescrIcon;
    private Image busyIcon;
    private Image busyDescrIcon;
    private Image invisibleIcon;
    private Image invisibleDescrIcon;
    private Image notAvailIcon;
    private Image notAvailDescrIcon;
    private Image unknownIcon;
    private Image blockedIcon;
    private Image greenDot;
    private Image blueDot;

    public StatusIcons() {
        try {
            availIcon = Image.createImage("/res/gg/status_avail.png");
            availDescrIcon = Image.createImage("/res/gg/status_avail_descr.png");
            busyIcon = Image.createImage("/res/gg/status_busy.png");
            busyDescrIcon = Image.createImage("/res/gg/status_busy_descr.png");
            invisibleIcon = Image.createImage("/res/gg/status_invisible.png");
            invisibleDescrIcon = Image.createImage("/res/gg/status_invisible_descr.png");
            notAvailIcon = Image.createImage("/res/gg/status_not_avail.png");
            notAvailDescrIcon = Image.createImage("/res/gg/status_not_avail_descr.png");
            unknownIcon = Image.createImage("/res/gg/status_unknown.png");
            blockedIcon = Image.createImage("/res/gg/status_blocked.png");
        } catch (IOException ex) {
        }

        // A black 5 by 5 square with a 3 by 3 green centre, which leaves a one-pixel black border.
        greenDot = Image.createImage(5, 5);
        Graphics g = greenDot.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, greenDot.getWidth(), greenDot.getHeight());
        g.setColor(0x00ff00);
        g.fillRect(1, 1, greenDot.getWidth() - 2, greenDot.getHeight() - 2);

        // Same layout with a blue centre.
        blueDot = Image.createImage(5, 5);
        g = blueDot.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, blueDot.getWidth(), blueDot.getHeight());
        g.setColor(0x0000ff);
        g.fillRect(1, 1, blueDot.getWidth() - 2, blueDot.getHeight() - 2);
    }

    public final Image getAvailIcon() {
        return availIcon;
    }

    public final Image getBusyIcon() {
        return busyIcon;
    }

    public final Image getInvisibleIcon() {
        return invisibleIcon;
    }

    public final Image getNotAvailIcon() {
        return notAvailIcon;
    }

    public final Image getUnknownIcon() {
        return unknownIcon;
    }

    public final Image getGreenDot() {
        return greenDot;
    }

    public final Image getBlueDot() {
        return blueDot;
    }

    /**
     * Codes 0x04, 0x05, 0x15 and 0x16 map to the variants with a description. Any code not listed,
     * such as 0x00, gets unknownIcon.
     */
    public final Image getIcon(int status) {
        switch (status) {
            case 0x01:
                return notAvailIcon;
            case 0x02:
                return availIcon;
            case 0x03:
                return busyIcon;
            case 0x04:
                return availDescrIcon;
            case 0x05:
                return busyDescrIcon;
            case 0x06:
                return blockedIcon;
            case 0x14:
                return invisibleIcon;
            case 0x15:
                return notAvailDescrIcon;
            case 0x16:
                return invisibleDescrIcon;
        }
        return unknownIcon;
    }
}
