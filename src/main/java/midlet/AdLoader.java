/*
 * Holds one ad and fetches it on a background thread. load stores the requested size, clears the
 * previous ad's link, text, phone and SMS fields, advances the zone index and starts an AdLoadTask
 * with that index. Package code such as the loader thread fills the ad through the static
 * accessors at the bottom, which take the instance as their first argument. The public accessors
 * then expose the content, and openLink and callPhone pass the link or a tel: URI to the MIDlet's
 * platformRequest. The zone table and base URL are static, so every instance shares them.
 */
package midlet;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The link, phone and SMS sender accessors throw ConnectionException unless state is 3; load sets
 * state 1.
 */
public final class AdLoader {
    /**
     * Each load replaces this with a new thread; the previous thread is not joined or interrupted
     * here.
     */
    private Thread worker;
    private String adUrl;
    private String linkUrl, text, phoneNumber, smsNumber;
    private String vendor;
    private Image[] images;
    /**
     * Read with the same index as images through getDelay, which returns -1 for a missing entry.
     */
    private int[] delays;
    private String[] smsParts, smsFields;
    private char[] smsFieldTypes;
    private byte[] smsFieldLengths;
    private SmsSender smsSender;
    Marker callback;
    private GifDecoder gifDecoder;
    private UiCallback host;
    private int width, height;
    /**
     * 0 after construction and 1 from load; the content accessors need 3, which only setState can
     * set.
     */
    private byte state;
    private byte linkKind;
    private byte loadMode;
    private Random random;
    private byte zoneIndex;
    /**
     * Shared by all instances; while it is null, every load uses zone index 0.
     */
    private static String[][] zones;
    private static String baseUrl;

    public AdLoader(UiCallback host) {
        this.adUrl = "http://openx.adveraction.pl/www/delivery/Mobile/index.php";
        this.linkUrl = null;
        this.text = null;
        this.phoneNumber = null;
        this.smsNumber = null;
        this.images = null;
        this.delays = null;
        this.smsParts = null;
        this.smsFields = null;
        this.smsFieldTypes = null;
        this.smsFieldLengths = null;
        this.smsSender = null;
        this.worker = null;
        this.callback = null;
        this.linkKind = 0;
        this.loadMode = 1;
        this.state = 0;
        // -1 so the first load() moves the zone index to 0.
        this.zoneIndex = -1;
        this.random = new Random();
        // The cookie store is given this instance and session cookies are cleared; any failure is
        // only printed, so the constructor still completes and host is still set below.
        try {
            new AdCookieStore(this);
            AdCookieStore.clearSessionCookies();
        } catch (Exception ignored) {
            System.out.println("Exception wystąpił przy kasowaniu cookies");
        }
        this.host = host;
    }

    public final String getText() throws ConnectionException {
        if (this.state != 3)
            throw new ConnectionException();
        return this.text;
    }

    public final String getLinkUrl() throws ConnectionException {
        if (this.state != 3)
            throw new ConnectionException();
        return this.linkUrl;
    }

    public final String getPhoneNumber() throws ConnectionException {
        if (this.state != 3)
            throw new ConnectionException();
        return this.phoneNumber;
    }

    /**
     * Null whenever the loaded ad set no sender, because load clears it and only setSmsSender
     * assigns it.
     */
    public final SmsSender getSmsSender() throws ConnectionException {
        if (this.state != 3)
            throw new ConnectionException();
        return this.smsSender;
    }

    /**
     * Returns platformRequest's result, which in MIDP is true when the MIDlet must exit before the
     * request can be served.
     */
    public final boolean openLink(MIDlet midlet) {
        try {
            if (this.state != 3)
                throw new ConnectionException();
            if (this.linkUrl != null)
                return midlet.platformRequest(this.linkUrl);
            // Reached when the loaded ad carries no link.
            throw new AdException();
        } catch (Throwable thrown) {
            // The ConnectionException, the AdException and any exception from platformRequest
            // reach the caller unchanged, although the method declares none; the throw keyword
            // only satisfies the compiler, since rethrowUnchecked never returns.
            throw rethrowUnchecked(thrown);
        }
    }

    public final boolean callPhone(MIDlet midlet) {
        try {
            if (this.state != 3)
                throw new ConnectionException();
            if (this.phoneNumber != null)
                return midlet.platformRequest("tel:" + this.phoneNumber);
            throw new AdException();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Clears the previous ad's text, while images and delays stay until replaced. The index cycles
     * through the zone table, or stays 0 without one; a table of 3 gives 0, 1, 2, 0.
     */
    public final void load(int width, int height) {
        // Stored before the worker thread exists, so the new size is in place before the task
        // starts.
        this.width = width;
        this.height = height;
        this.linkUrl = null;
        this.text = null;
        this.phoneNumber = null;
        this.smsNumber = null;
        this.smsParts = null;
        this.smsFields = null;
        this.smsSender = null;
        // With no table the index becomes 1 here and is reset to 0 at once.
        this.zoneIndex++;
        if (zones == null || this.zoneIndex == zones.length)
            this.zoneIndex = 0;
        // The zone index is passed as an int value, so later loads changing zoneIndex do not alter
        // what a running task was given.
        this.worker = new Thread(new AdLoadTask(this, this.zoneIndex));
        // Set before start rather than after, so this 1 cannot overwrite a value the task sets
        // through setState; Thread.start also makes every field written above visible to the new
        // thread.
        this.state = 1;
        this.worker.start();
    }

    public final Image getImage(int idx) {
        if (this.images == null)
            return null;
        // Returns null when no images are stored or idx is at or past the end.
        if (idx < this.images.length)
            return this.images[idx];
        return null;
    }

    public final int getDelay(int idx) {
        if (this.delays == null)
            return -1;
        if (idx < this.delays.length)
            return this.delays[idx];
        return -1;
    }

    public final int getImageCount() {
        // -1 means no array is stored, while an empty array gives 0.
        if (this.images == null)
            return -1;
        return this.images.length;
    }

    // Passes a checked exception on without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generics are erased, so this cast is not checked at run time and the original Throwable
        // is thrown; at call sites T is inferred as RuntimeException, so no throws clause is
        // needed.
        throw (T) thrown;
    }

    /**
     * Package accessors used by the loader thread.
     */
    static UiCallback getHost(final AdLoader adLoader) {
        return adLoader.host;
    }

    static void setState(final AdLoader adLoader, final byte state) {
        adLoader.state = state;
    }

    static int getWidth(final AdLoader adLoader) {
        return adLoader.width;
    }

    static int getHeight(final AdLoader adLoader) {
        return adLoader.height;
    }

    static String getVendor(final AdLoader adLoader) {
        return adLoader.vendor;
    }

    static String getAdUrl(final AdLoader adLoader) {
        return adLoader.adUrl;
    }

    static Random getRandom(final AdLoader adLoader) {
        return adLoader.random;
    }

    /**
     * Static: setZones and setBaseUrl change the values seen by every instance.
     */
    static String[][] getZones() {
        return zones;
    }

    static void setZones(final String[][] table) {
        zones = table;
    }

    static String getBaseUrl() {
        return baseUrl;
    }

    static void setBaseUrl(final String url) {
        baseUrl = url;
    }

    static Image[] getImages(final AdLoader adLoader) {
        return adLoader.images;
    }

    static void setImages(final AdLoader adLoader, final Image[] images) {
        adLoader.images = images;
    }

    static int[] getDelays(final AdLoader adLoader) {
        return adLoader.delays;
    }

    static void setDelays(final AdLoader adLoader, final int[] delays) {
        adLoader.delays = delays;
    }

    static String getText(final AdLoader adLoader) {
        return adLoader.text;
    }

    static void setText(final AdLoader adLoader, final String text) {
        adLoader.text = text;
    }

    static String getLinkUrl(final AdLoader adLoader) {
        return adLoader.linkUrl;
    }

    static void setLinkUrl(final AdLoader adLoader, final String linkUrl) {
        adLoader.linkUrl = linkUrl;
    }

    static String getPhoneNumber(final AdLoader adLoader) {
        return adLoader.phoneNumber;
    }

    static void setPhoneNumber(final AdLoader adLoader, final String phoneNumber) {
        adLoader.phoneNumber = phoneNumber;
    }

    static String getSmsNumber(final AdLoader adLoader) {
        return adLoader.smsNumber;
    }

    static void setSmsNumber(final AdLoader adLoader, final String smsNumber) {
        adLoader.smsNumber = smsNumber;
    }

    static String[] getSmsParts(final AdLoader adLoader) {
        return adLoader.smsParts;
    }

    static void setSmsParts(final AdLoader adLoader, final String[] smsParts) {
        adLoader.smsParts = smsParts;
    }

    static String[] getSmsFields(final AdLoader adLoader) {
        return adLoader.smsFields;
    }

    static void setSmsFields(final AdLoader adLoader, final String[] smsFields) {
        adLoader.smsFields = smsFields;
    }

    static byte[] getSmsFieldLengths(final AdLoader adLoader) {
        return adLoader.smsFieldLengths;
    }

    static void setSmsFieldLengths(final AdLoader adLoader, final byte[] smsFieldLengths) {
        adLoader.smsFieldLengths = smsFieldLengths;
    }

    static char[] getSmsFieldTypes(final AdLoader adLoader) {
        return adLoader.smsFieldTypes;
    }

    static void setSmsFieldTypes(final AdLoader adLoader, final char[] smsFieldTypes) {
        adLoader.smsFieldTypes = smsFieldTypes;
    }

    static GifDecoder getGifDecoder(final AdLoader adLoader) {
        return adLoader.gifDecoder;
    }

    static void setGifDecoder(final AdLoader adLoader, final GifDecoder gifDecoder) {
        adLoader.gifDecoder = gifDecoder;
    }

    static void setSmsSender(final AdLoader adLoader, final SmsSender smsSender) {
        adLoader.smsSender = smsSender;
    }

    static void setLoaderThread(final AdLoader adLoader, final Thread worker) {
        adLoader.worker = worker;
    }
}
