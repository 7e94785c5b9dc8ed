/* Stand-in for the phone's camera (MMAPI "capture://video"): a Player whose VideoControl shows a
 * viewfinder ImageItem and takes JPEG snapshots of the picture file in property camera.image, or of a drawn scene. */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/**
 * System property {@code camera.image}: a picture file (JPEG, PNG, GIF, BMP) the camera "sees";
 * without it the camera sees a drawn scene with the current time. Snapshots default to 320x240 JPEG.
 */
public final class CameraPlayer implements Player, VideoControl {
    private static final int VIEW_W = 160, VIEW_H = 120;

    private int state = UNREALIZED;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private ImageItem viewfinder;
    private Thread refresher;

    // ---- Player ----

    public synchronized void realize() throws MediaException {
        check();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    /** Starts the viewfinder: its picture is taken again every second. */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED)
            return;
        state = STARTED;
        refresher = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // The viewfinder picture changes only once a second, while a real camera
                        // shows live video.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (CameraPlayer.this) {
                        if (state != STARTED || Thread.currentThread() != refresher)
                            return;
                        if (viewfinder != null)
                            viewfinder.setImage(viewfinderImage());
                    }
                }
            }
        }, "camera viewfinder");
        refresher.setDaemon(true);
        refresher.start();
        event(PlayerListener.STARTED, Long.valueOf(0));
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state != STARTED)
            return;
        state = PREFETCHED;
        refresher.interrupt();
        refresher = null;
        event(PlayerListener.STOPPED, Long.valueOf(0));
    }

    public synchronized void deallocate() {
        check();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED)
            return;
        if (refresher != null)
            refresher.interrupt();
        refresher = null;
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
        event(PlayerListener.CLOSED, null);
    }

    /**
     * A MediaException comes in every state, UNREALIZED and CLOSED included, whereas MMAPI
     * specifies IllegalStateException for those two states.
     */
    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("the camera has no media time to set");
    }

    public long getMediaTime() {
        check();
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        check();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        check();
        return "video/x-camera";
    }

    /**
     * The count is ignored and nothing is thrown. MMAPI instead throws IllegalArgumentException
     * for a count of 0 and IllegalStateException while the player is STARTED.
     */
    public void setLoopCount(int count) {
        check();
    }

    public void addPlayerListener(PlayerListener l) {
        check();
        if (l != null)
            listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        check();
        listeners.removeElement(l);
    }

    private void event(String name, Object data) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i).playerUpdate(this, name, data);
    }

    private void check() {
        if (state == CLOSED)
            throw new IllegalStateException("player closed");
    }

    // ---- Controllable ----

    public Control[] getControls() {
        realized();
        return new Control[] { this };
    }

    public Control getControl(String type) {
        realized();
        // A null type fails here with a NullPointerException from equals, where MMAPI specifies
        // IllegalArgumentException.
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")
                || type.equals("GUIControl") || type.equals("javax.microedition.media.control.GUIControl"))
            return this;
        return null;
    }

    private void realized() {
        if (state == UNREALIZED || state == CLOSED)
            throw new IllegalStateException("player not realized");
    }

    // ---- VideoControl ----

    /** USE_GUI_PRIMITIVE gives the viewfinder as an lcdui ImageItem; direct video is not offered. */
    public synchronized Object initDisplayMode(int mode, Object arg) {
        check();
        if (viewfinder != null)
            throw new IllegalStateException("display mode already set");
        if (mode != USE_GUI_PRIMITIVE || (arg != null && !"javax.microedition.lcdui.Item".equals(arg)))
            throw new IllegalArgumentException("only USE_GUI_PRIMITIVE with an lcdui Item");
        viewfinder = new ImageItem(null, viewfinderImage(), Item.LAYOUT_CENTER, "Kamera");
        return viewfinder;
    }

    /** imageType: null (320x240 JPEG) or "encoding=jpeg[&width=W&height=H]". */
    public byte[] getSnapshot(String imageType) throws MediaException {
        // No permission check is made, so this never throws SecurityException, unlike MMAPI, where
        // a caller without the snapshot permission gets one.
        realized();
        int w = 320, h = 240;
        if (imageType != null) {
            String encoding = null;
            for (String p : imageType.split("&")) {
                int eq = p.indexOf('=');
                String key = eq < 0 ? p : p.substring(0, eq), value = eq < 0 ? "" : p.substring(eq + 1);
                try {
                    if (key.equals("encoding")) encoding = value;
                    else if (key.equals("width")) w = Integer.parseInt(value);
                    else if (key.equals("height")) h = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new MediaException("bad snapshot parameter: " + p);
                }
            }
            if (!"jpeg".equals(encoding) && !"image/jpeg".equals(encoding))
                throw new MediaException("unsupported snapshot encoding: " + encoding);
            if (w <= 0 || h <= 0 || w > 1600 || h > 1200)
                throw new MediaException("unsupported snapshot size: " + w + "x" + h);
        }
        return encode(picture(w, h), "jpg");
    }

    // ---- the picture ----

    private Image viewfinderImage() {
        byte[] png = encode(picture(VIEW_W, VIEW_H), "png");
        return Image.createImage(png, 0, png.length);
    }

    private static byte[] encode(BufferedImage picture, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** What the lens sees, filling w x h (a picture file is scaled and cropped to fit). */
    private static BufferedImage picture(int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        String file = System.getProperty("camera.image");
        BufferedImage seen = null;
        if (file != null && file.length() > 0) {
            try {
                seen = ImageIO.read(new File(file));
            } catch (IOException e) {
                System.out.println("camera: cannot read " + file + ": " + e);
            }
        }
        if (seen != null) {
            double scale = Math.max((double) w / seen.getWidth(), (double) h / seen.getHeight());
            int sw = (int) Math.ceil(seen.getWidth() * scale), sh = (int) Math.ceil(seen.getHeight() * scale);
            g.drawImage(seen, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
        } else {
            // a person in front of a wall, with the time in the corner
            g.setPaint(new GradientPaint(0, 0, new Color(170, 200, 230), 0, h, new Color(90, 110, 150)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(60, 70, 120));
            g.fillOval(w / 2 - w / 4, h * 2 / 3, w / 2, h / 2 + h / 4);
            g.setColor(new Color(240, 200, 160));
            g.fillOval(w / 2 - h / 6, h / 4, h / 3, h * 2 / 5);
            g.setColor(new Color(90, 60, 30));
            g.fillArc(w / 2 - h / 6, h / 4 - h / 30, h / 3, h / 5, 0, 180);
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, Math.max(9, h / 14)));
            g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 4, h - 4);
        }
        g.dispose();
        return out;
    }
}
