package midlet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Ads against the ad server stand-in (as the HTTP proxy) and the portal stand-in (ADLIST), both
 * in-process. One phone for the class: ads are downloaded first, the stored ones (RecvAds) last.
 * The timer is cancelled; its tick method AdManager.run is called instead.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {
    static AppController app;
    static File sms;
    /** What the device was asked to open: MicroEmulator's platformRequest reports it as a Message. */
    static final Vector requests = new Vector();

    interface Server { void run() throws Exception; }

    static void serve(Server s) {
        Thread t = new Thread(() -> { try { s.run(); } catch (Exception e) { e.printStackTrace(); } });
        t.setDaemon(true);
        t.start();
    }

    @BeforeClass
    public static void start() throws Exception {
        sms = File.createTempFile("sms", ".log");
        sms.deleteOnExit();
        System.setProperty("sms.log", sms.getPath());
        System.setProperty("portal.adlist", "stubs/portal/adlist.properties");
        // Bluetooth's device manager in this JVM: without it a Bluetooth alert stays queued
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        serve(() -> ads.AdServer.main(new String[] {"18081", "stubs/ads"}));
        serve(() -> portal.PortalServer.main(new String[0]));
        Message.addListener((level, title, text, t) -> requests.addElement(text));
        app = Phone.start();
        app.adManager.cancel();
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
        app.display.setScreen(app.mainScreen);
        Phone.waitFor(() -> Phone.screen() == app.mainScreen);
        app.console = new ConsoleScreen(app.display); // as with the console setting on
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) app.adManager.run();
    }

    static void choose(String label) throws Exception {
        MenuList m = (MenuList) Phone.screen();
        for (int i = 0; i < 12 && !label.equals(m.getSelectedItem().getTexts()[0]); i++) {
            int at = m.getSelectedIndex();
            Phone.key(Phone.DOWN);
            Phone.waitFor(() -> m.getSelectedIndex() != at);
        }
        assertEquals(label, m.getSelectedItem().getTexts()[0]);
        Phone.key(Phone.FIRE);
    }

    static void debug(String item) throws Exception {
        DebugMenu m = new DebugMenu(app.display);
        app.display.setScreen(m);
        Phone.waitFor(() -> Phone.screen() == m);
        choose(item);
    }

    static AnimationScreen popup() throws Exception {
        Phone.waitFor(() -> Phone.screen() instanceof AnimationScreen);
        return (AnimationScreen) Phone.screen();
    }

    static void close() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !(Phone.screen() instanceof AnimationScreen));
    }

    static boolean has(MenuList m, String label) {
        for (int i = 0; i < m.pages[0].items.size(); i++)
            if (label.equals(((TextLabel2) m.pages[0].items.elementAt(i)).getTexts()[0])) return true;
        return false;
    }

    /** "Show Popup" until a downloaded ad whose menu offers the item; returns with its menu open. */
    static AnimationScreen adWith(String item, String text) throws Exception {
        for (int i = 0; i < 4; i++) {
            debug("Show Popup");
            AnimationScreen a = popup();
            Phone.key(Phone.SOFT_LEFT);
            Phone.waitFor(() -> Phone.screen() instanceof AdMenu);
            if (a.loader != null && has((MenuList) Phone.screen(), item) && a.loader.getText().indexOf(text) >= 0) return a;
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitFor(() -> Phone.screen() == a);
            close();
        }
        throw new AssertionError("no ad with " + item);
    }

    static String smsLog() throws Exception {
        return new String(Files.readAllBytes(sms.toPath()), "UTF-8");
    }

    static int pixel(Image i) {
        int[] p = new int[1];
        i.getRGB(p, 0, 1, 1, 1, 1, 1);
        return p[0];
    }

    @Test
    public void a_popupAfterFirstTicksAnimatedItsTopTheBarThenAnotherLater() throws Exception {
        tick(app.settings.getPopupFirstShowTime());
        AnimationScreen a = popup();
        assertEquals(4, a.loader.getImageCount()); // wiosna.gif
        assertEquals(pixel(a.loader.getImage(0)), pixel(app.adManager.getBanner())); // its dark top row, not the bottom
        java.lang.reflect.Field frame = AnimationScreen.class.getDeclaredField("frame");
        frame.setAccessible(true);
        Object first = frame.get(a);
        Phone.waitFor(() -> { try { return frame.get(a) != first; } catch (Exception e) { return false; } });
        close();
        tick(app.settings.getPopupTime() - 1);
        Thread.sleep(1000); // time a download would take
        assertSame(app.mainScreen, Phone.screen());
        tick(1);
        // the same visitor (its OAID cookie came back, kept beside the stand-in's OXLB) gets the zone's next ad: kino.png
        assertTrue(popup().loader.getText().startsWith("Dwa bilety"));
        close();
    }

    @Test
    public void b_wapLinkIsOpenedByTheDevice() throws Exception {
        adWith("Odwiedź stronę WAP", "");
        choose("Odwiedź stronę WAP");
        Phone.waitFor(() -> requests.toString().indexOf("URL: http://wap.example/") >= 0);
        assertTrue(Phone.screen() instanceof AdMenu); // platformRequest answered false: the app stays
    }

    @Test
    public void c_smsAsksForFieldsAndRefusesAnEmptyOne() throws Exception {
        adWith("Wyślij SMS", "Wiosenna");
        choose("Wyślij SMS");
        Phone.waitFor(() -> Phone.shown() instanceof Form);
        assertEquals("Podaj szczegóły", Phone.shown().getTitle());
        Phone.type("Imie", "Ala");
        Phone.command("Wyślij");
        assertEquals("", smsLog());
        assertTrue(Phone.shown() instanceof Form);
        Phone.type("E-mail", "ala@example.pl");
        Phone.command("Wyślij");
        Phone.waitFor(() -> { try { return smsLog().equals("SMS 7122 WIOSNA Ala ala@example.pl\n"); } catch (Exception e) { return false; } });
        Phone.waitFor(() -> Phone.screen() instanceof AdMenu);
    }

    @Test
    public void ca_smsThatFailsIsReportedAndItsFormStays() throws Exception {
        adWith("Wyślij SMS", "Wiosenna");
        choose("Wyślij SMS");
        Phone.waitFor(() -> Phone.shown() instanceof Form);
        Form f = (Form) Phone.shown();
        Phone.type("Imie", "Ola");
        Phone.type("E-mail", "ola@example.pl");
        System.setProperty("sms.log", sms.getParent()); // the SMS centre fails: its log is a folder
        try {
            Phone.command("Wyślij");
            Phone.waitFor(() -> Phone.shown() instanceof Alert);
        } finally {
            System.setProperty("sms.log", sms.getPath());
        }
        assertTrue(((Alert) Phone.shown()).getString().startsWith("Nie udało się wysłać SMS"));
        Phone.dismiss();
        Phone.waitFor(() -> Phone.shown() == f);
    }

    @Test
    public void d_smsWithoutFieldsGoesStraightOut() throws Exception {
        adWith("Wyślij SMS", "KINO BILET");
        choose("Wyślij SMS");
        Phone.waitFor(() -> { try { return smsLog().endsWith("SMS 7355 KINO BILET\n"); } catch (Exception e) { return false; } });
        assertTrue(Phone.screen() instanceof AdMenu);
    }

    @Test
    public void e_callDialsTheAdsNumber() throws Exception {
        adWith("Zadzwoń", "");
        choose("Zadzwoń");
        Phone.waitFor(() -> requests.toString().indexOf("URL: tel:+48221234567") >= 0);
    }

    @Test
    public void f_readMoreShowsTheAdText() throws Exception {
        AnimationScreen a = adWith("Czytaj więcej", "");
        choose("Czytaj więcej");
        Phone.waitFor(() -> Phone.shown() instanceof Alert);
        assertEquals(a.loader.getText(), ((Alert) Phone.shown()).getString());
        Phone.command("OK");
        Phone.waitFor(() -> Phone.screen() instanceof AdMenu);
    }

    @Test
    public void g_nextAdDownloadsAnother() throws Exception {
        AnimationScreen a = adWith("Następna reklama", "");
        String text = a.loader.getText();
        choose("Następna reklama");
        Phone.waitFor(() -> Phone.screen() instanceof AnimationScreen && Phone.screen() != a);
        assertNotEquals(text, popup().loader.getText());
        close();
    }

    @Test
    public void h_reusedLoaderDropsThePreviousAdsSms() throws Exception {
        // AdManager keeps its loader when a load ends without a callback; the next load is the
        // next zone, whose ads have no SMS
        Vector shown = new Vector();
        AdLoader loader = new AdLoader(new UiCallback() {
            public void showImage(Image i) { shown.addElement(i); }
            public void showMessage(String m) { shown.addElement(m); }
        });
        for (int zone = 0; zone < 2; zone++) {
            loader.load(176, 190);
            final int n = zone + 1;
            Phone.waitFor(() -> shown.size() == n);
            assertTrue(shown.lastElement() instanceof Image);
            assertEquals(zone == 0, loader.getSmsSender() != null); // zone 11 ads have an SMS, zone 12's none
            assertEquals(zone == 0, loader.getLinkUrl() != null); // zone 12's first, pizza.png, has no clickUrl
        }
    }

    @Test
    public void i_adFreeCodeIsCheckedNotGranted() throws Exception {
        UpdateScreen u = new UpdateScreen(app);
        app.display.setScreen(u);
        Phone.waitFor(() -> Phone.screen() == u);
        // a made-up ad-free code, then the console code, whose alert shows the keys were read
        String keys = "2326633*1234#5667652#";
        for (int i = 0; i < keys.length(); i++) Phone.key(keys.charAt(i));
        Phone.waitFor(() -> Phone.shown() instanceof Alert);
        assertTrue(((Alert) Phone.shown()).getString().startsWith("Konsola w")); // no "AdCode OK!" before it
        assertFalse(app.settings.isFullScreen());
        Phone.command("OK");
        Phone.waitFor(() -> Phone.screen() == u);
        app.display.setScreen(app.mainScreen);
    }

    @Test
    public void j_decoderLeftByABrokenGifDecodesTheNextFromABlankScreen() throws Exception {
        // AdLoadTask keeps its GifDecoder when a GIF fails (here cut short); the next GIF ad reuses it
        GifDecoder d = new GifDecoder(null, null);
        byte[] gif = Files.readAllBytes(new File("stubs/ads/wiosna.gif").toPath());
        assertEquals(1, d.decode(new java.io.DataInputStream(new java.io.ByteArrayInputStream(gif, 0, gif.length - 10))));
        // 1x1, its one pixel transparent: the blank (white) screen shows through
        byte[] dot = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
        assertEquals(0, d.decode(new java.io.DataInputStream(new java.io.ByteArrayInputStream(dot))));
        int[] p = new int[1];
        d.getFrame(0).getRGB(p, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffffffff, p[0]);
    }

    @Test
    public void y_recvAdsStoresAdsAndTheStoredPopupComesFirst() throws Exception {
        debug("RecvAds");
        Phone.waitFor(() -> app.adManager.getCount() == 4);
        debug("Show Popup");
        assertNull(popup().loader); // the image is the stored one
        assertEquals("popup_wiosna", app.adManager.current.name);
        Thread.sleep(500); // it stays: the menu does not put the console over it
        close();
        assertNull(app.adManager.current);
        app.display.setScreen(app.mainScreen);
        tick(app.settings.getPopupTime());
        popup(); // closing the stored popup let the next one come
        close();
    }

    @Test
    public void ya_stickyModeFallsBackToTheStoredPopupFromTheStartOfTheList() throws Exception {
        debug("Show Popup"); // the stored popup, the last of the list: the next scan starts past it
        popup();
        close();
        app.display.setScreen(app.mainScreen);
        app.settings.setAdActionDisabled(true); // the portal's adaction=0: no download at a popup's turn
        tick(app.settings.getPopupTime());
        assertNull(popup().loader);
        assertEquals("popup_wiosna", app.adManager.current.name);
        close();
        app.settings.setAdActionDisabled(false);
        app.display.setScreen(app.mainScreen);
    }

    @Test
    public void yb_adsReceivedAgainCountNoViewForTheAdNowAtTheBarsPosition() throws Exception {
        javax.microedition.rms.RecordStore.deleteRecordStore("Ads"); // a phone with no stored ads
        app.adManager = new AdManager(); // the bundled id_inspiro_banner alone
        debug("RecvAds");
        Phone.waitFor(() -> app.adManager.getCount() == 4);
        debug("Switch Banner"); // baner_kino, the second
        debug("RecvAds"); // the store anew, without the bundled banner: baner_pizza is the second
        Phone.waitFor(() -> app.adManager.getCount() == 3);
        tick(1);
        for (Ad a : app.adManager.getAds()) if (a.name.equals("baner_pizza")) assertEquals(0, a.shownCount);
        app.display.setScreen(app.mainScreen);
    }

    @Test
    public void z_bannersRotateAndComeBackFromRmsAtTheNextStart() throws Exception {
        // the portal's adactionbanners=0; else a downloaded popup's top becomes the fixed banner
        app.settings.setAdActionBanners(false);
        app.adManager = new AdManager(); // as at the next start
        app.adManager.selectNext();
        Ad[] ads = app.adManager.getAds();
        assertEquals(3, ads.length);
        for (int i = 0; i < ads.length; i++) assertNotNull(ads[i].name, ads[i].getImage());
        int first = pixel(app.adManager.getBanner());
        debug("Switch Banner");
        Phone.waitFor(() -> pixel(app.adManager.getBanner()) != first);
        int second = pixel(app.adManager.getBanner());
        app.display.setScreen(app.mainScreen);
        tick(app.settings.getBannerTime() - 1);
        assertEquals(second, pixel(app.adManager.getBanner()));
        tick(1);
        assertNotEquals(second, pixel(app.adManager.getBanner()));
        popup(); // the one of the first tick
        close();

        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(log, true));
        try {
            debug("AdInfo");
            Phone.waitFor(() -> log.toString().indexOf("id:baner_kino dispTime:") >= 0);
        } finally {
            System.setOut(out);
        }
    }
}
