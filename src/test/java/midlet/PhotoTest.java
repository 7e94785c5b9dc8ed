/*
 * Drives the emulated phone through the profile photo: phone() builds a temporary home whose
 * photos folder is a copy of stubs/photos, copies System.out into a buffer, starts the Bluetooth
 * device manager and the app, and completes the first-run profile. Before each test, openProfile
 * puts the main menu back and opens the profile form, so every test starts there whatever screen
 * the last one left. Tests pick, refuse, delete and shoot photos, then compare the stored bytes,
 * the image on the form and the version in the Bluetooth service record. The last test reads the
 * cell broadcast lines from the captured output.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Iterator;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Profile photo from files and the camera, and cell broadcast (issue 14). */
public class PhotoTest {
    /**
     * The running controller, shared by every test; its settings, display and protocol are read
     * directly instead of through the screens.
     */
    static AppController app;
    /**
     * Local directory behind the emulated photos root, so a test can compare stored photo bytes
     * with the file it picked.
     */
    static File photos;
    /**
     * Receives every byte printed to System.out once phone() installs its tee; the cell broadcast
     * test searches it.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void phone() throws Exception {
        // A new temporary home each run: the emulator's file system lives under user.home (see
        // photos below), so this must be set before Phone.start.
        File home = Files.createTempDirectory("photo").toFile();
        System.setProperty("user.home", home.getPath());
        // The photo root and the name the chooser lists it under, which pick("Zdjęcia") looks for;
        // cbs.text is the broadcast the last test expects back in upper case.
        System.setProperty("fileconn.dir.photos", "file:///root1/photos/");
        System.setProperty("fileconn.dir.photos.name", "Zdjęcia");
        System.setProperty("cbs.text", "Burza nad miastem");
        photos = new File(home, ".microemulator/filesystem/root1/photos");
        // Only the parent is made: Files.walk yields stubs/photos itself first, which relativizes
        // to the empty path and so copies as the photos directory, and each folder comes before
        // its files.
        photos.getParentFile().mkdirs();
        Path src = Paths.get("stubs/photos");
        for (Iterator<Path> it = Files.walk(src).iterator(); it.hasNext();) {
            Path p = it.next();
            Files.copy(p, photos.toPath().resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        final PrintStream stdout = System.out;
        // Tee: each byte still reaches the real console and is also appended to out under its
        // lock; autoflush is on.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) { stdout.write(b); synchronized (out) { out.write(b); } }
        }, true));
        // Started before Phone.start, so it is already running when the app starts.
        com.intel.bluetooth.rmi.Server.main(new String[] {"--port", "8090"}); // the Bluetooth device manager
        app = Phone.start();
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
        // First-run profile: item 3 is taken as the birth date; 20L keeps the product in long, 20
        // * 365 * 86400000 = 630720000000 ms, 27 December 1989.
        Phone.type("* Nick", "Ala");
        ((DateField) ((Form) Phone.shown()).get(3)).setDate(new Date(20L * 365 * 86400000L));
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof AccountMenu);
    }

    /** From wherever the last test ended: the main menu, then "Mój profil" (the first item). */
    @Before
    public void openProfile() throws Exception {
        // Setting the screen directly replaces whatever the previous test left, alert or chooser;
        // FIRE then opens the first menu item.
        app.display.setScreen(app.mainScreen);
        Phone.waitFor(() -> Phone.screen() == app.mainScreen);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
    }

    /** Moves down the chooser's list to the entry named so and selects it. */
    static void pick(String name) throws Exception {
        // Each poll either finds the wanted name selected or presses DOWN once, so the cursor
        // walks down the list until the name is reached or waitFor gives up.
        Phone.waitFor(() -> {
            try {
                Object s = Phone.screen();
                if (s instanceof PhotoChooser && name.equals(((PhotoChooser) s).getSelectedItem().getTexts()[0])) return true;
                Phone.key(Phone.DOWN);
            } catch (Exception e) { // the list is being filled
            }
            return false;
        });
        Phone.key(Phone.FIRE);
    }

    /** Reads the alert shown now and dismisses it. */
    static String alertText() throws Exception {
        // The alert is dismissed first; its text is still read from the same object afterwards.
        Phone.waitFor(() -> Phone.shown() instanceof Alert);
        Alert a = (Alert) Phone.shown();
        Phone.fire(Alert.DISMISS_COMMAND, a); // the user's "OK"
        return a.getString();
    }

    static void waitForProfile() throws Exception {
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
    }

    /** The photo version that Otoczenie publishes to phones around (record 1001, bytes 20-23). */
    static int published() throws Exception {
        // Reflection path app.protocol.transport.btServer.serviceRecord; readInt takes four bytes
        // from offset 20 of attribute 1001 in little-endian order.
        Object r = field(field(field(app.protocol, "transport"), "btServer"), "serviceRecord");
        return LittleEndianBytes.readInt(ByteSequence.toBytes(((ServiceRecord) r).getAttributeValue(1001)), 20);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses; setAccessible
        // lets private fields be read.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The image the profile form shows as its photo is the stored photo, scaled to the form. */
    static void assertProfileShowsPhoto() {
        Form f = (Form) Phone.shown();
        Image shown = null;
        // If the form has several ImageItems the last one wins; with none, shown stays null and
        // the first assertion throws.
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof ImageItem) shown = ((ImageItem) f.get(i)).getImage();
        // The form scales to its width less 10 and height less 20; only dimensions are compared,
        // not pixels.
        Image stored = ImageResources.scaleToFit(app.settings.getImage(), f.getWidth() - 10, f.getHeight() - 20);
        assertTrue(shown.getWidth() > 0);
        assertEquals(stored.getWidth(), shown.getWidth());
        assertEquals(stored.getHeight(), shown.getHeight());
    }

    @Test
    public void photoFromFolderIsSetShownAndPublished() throws Exception {
        Phone.focus("Zdjęcie");
        // Root, then subfolder, then file: each pick waits for the chooser to list the next level.
        Phone.key(Phone.FIRE); // "Zmień zdjęcie", the photo's default command
        pick("Zdjęcia");
        pick("wakacje/");
        pick("gory.jpg");
        Phone.waitFor(() -> Phone.screen() instanceof ImagePreviewForm);
        Phone.key(Phone.SOFT_LEFT); // "Ustaw"
        assertEquals("Zdjęcie zostało ustawione!", alertText());
        waitForProfile();
        // The stored data must be byte for byte the chosen file, not a re-encoding.
        assertArrayEquals(Files.readAllBytes(new File(photos, "wakacje/gory.jpg").toPath()), app.settings.getImageData());
        assertProfileShowsPhoto();
        // A nonzero version is required, since deletion resets it to 0, and the service record
        // must carry the same one.
        assertTrue(app.settings.getImageVersion() != 0);
        assertEquals(app.settings.getImageVersion(), published());
    }

    @Test
    public void otherTypesAndBigFilesAreRefused() throws Exception {
        // Neither refused file may change the photo stored before.
        byte[] before = app.settings.getImageData();
        Phone.focus("Zdjęcie");
        Phone.key(Phone.FIRE); // "Zmień zdjęcie", the photo's default command
        pick("Zdjęcia");
        pick("opis.txt");
        assertEquals("Zdjęcia mogą być jedynie w formatach JPG, GIF lub PNG!", alertText());
        pick("wakacje/");
        pick("duze_zdjecie.jpg");
        assertEquals("Zdjęcie za duże! Maksymalny rozmiar to 50 kB.", alertText());
        // ".." climbs back to the root level so the chooser's back command leaves to the profile.
        pick("..");
        Phone.key(Phone.SOFT_RIGHT); // "Wróć"
        waitForProfile();
        assertArrayEquals(before, app.settings.getImageData());
    }

    @Test
    public void deletePhotoClearsIt() throws Exception {
        // A photo is stored directly so there is one to delete, whichever test ran before.
        app.settings.setImageData(Files.readAllBytes(new File(photos, "usmiech.gif").toPath()), "gif");
        Phone.focus("Zdjęcie");
        Phone.command("Usuń zdjęcie");
        assertEquals("Zdjęcie zostało usunięte!", alertText());
        waitForProfile();
        assertEquals(0, app.settings.getImageVersion());
        assertEquals(null, app.settings.getImage());
    }

    @Test
    public void photoTooNarrowToScaleCanStillBeDeleted() throws Exception {
        // A 400 by 1 strip: scaled to the form's width its height falls below one pixel.
        java.awt.image.BufferedImage strip = new java.awt.image.BufferedImage(400, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(strip, "png", png);
        app.settings.setImageData(png.toByteArray(), "png");
        // Called again because @Before built the form before this photo was stored.
        openProfile(); // scaled to the form's width, it is less than a pixel high
        Phone.focus("Zdjęcie");
        Phone.command("Usuń zdjęcie");
        assertEquals("Zdjęcie zostało usunięte!", alertText());
        waitForProfile();
        assertEquals(0, app.settings.getImageVersion());
    }

    @Test
    public void cameraSnapshotBecomesThePhoto() throws Exception {
        Phone.focus("Zdjęcie");
        Phone.command("Zrób zdjęcie");
        Phone.waitFor(() -> Phone.shown() instanceof CameraForm);
        // Existing comment aside, "Zdjęcie" takes the snapshot and "OK" keeps it.
        assertTrue(((Form) Phone.shown()).get(0) instanceof ImageItem); // the viewfinder
        Phone.command("Zdjęcie");
        Phone.command("OK");
        waitForProfile();
        byte[] jpeg = app.settings.getImageData();
        // FF D8 is the JPEG start-of-image marker, so the snapshot is stored as JPEG.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(320, app.settings.getImage().getWidth());
        assertProfileShowsPhoto();
        assertEquals(app.settings.getImageVersion(), published());
    }

    /** XMPP login (onLoggedIn) starts the cell broadcast listener, the connection's close stops it. */
    @Test
    public void cellBroadcastIsReceivedWhileConnected() throws Exception {
        app.xmppCallbacks.onLoggedIn();
        // Login then immediate disconnect: the first listener must stop before its broadcast, or a
        // second "CBS: " line would appear.
        app.xmppCallbacks.onDisconnected(); // closed before the broadcast came: nothing is received
        app.xmppCallbacks.onLoggedIn();
        Phone.waitFor(() -> out.toString().contains("CBS: BURZA NAD MIASTEM"));
        // Leaves time for a duplicate line to arrive; first and last index being equal proves only
        // one was printed.
        Thread.sleep(300);
        String log = out.toString();
        assertEquals(log.indexOf("CBS: "), log.lastIndexOf("CBS: "));
        app.xmppCallbacks.onDisconnected();
    }
}
