/*
 * Runs the portal tasks through the phone's menus against portal.PortalServer in this JVM. start()
 * writes an ad list to a temporary properties file, names it in portal.adlist, starts the server
 * on its own thread, then starts the phone and passes the Bluetooth notice and the profile form.
 * Tests run in name order and build on each other: a_ registers the account later tests log into
 * and send with, d_ changes the password and restores it, e_ stops the server, and from then on
 * each test serves one reply through answer(). account and sync drive the menus by keys, and alert
 * reads the outcome.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portal jobs through the menus and ServerTask, against portal.PortalServer in this JVM (one phone, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
    /**
     * Shared by all tests, which run in order on this one phone.
     */
    static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        File adlist = File.createTempFile("adlist", ".properties");
        adlist.deleteOnExit();
        FileWriter w = new FileWriter(adlist);
        // Values b_logInBringsTheAdList checks after login: banner 7, popup 40, first show 3,
        // adaction 0 read as disabled, the hub and hidden-description strings, and one banner ad
        // from stubs/ads.
        w.write("startmsg=7;1;1;Jest nowa wersja\nearliestvalidversion=1.0.1\ngghubaddr=127.0.0.1:1080\n"
                + "gguseragent=mgg-test\ngghiddendescr=~ukryty\nadaction=0\ntimebanner=7\ntimepopup=40\n"
                + "timepopupfirstshow=3\nad.baner=0 " + new File("stubs/ads/banner.png").getAbsolutePath() + "\n");
        w.close();
        // The server reads the property when it starts, so it is set first.
        System.setProperty("portal.adlist", adlist.getPath());
        // The server runs on its own thread; a failure is only printed, and the tests then fail on
        // their alerts.
        new Thread() {
            public void run() {
                try {
                    portal.PortalServer.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        app = Phone.start();
        // no Bluetooth in this JVM: the notice comes first and returns to the profile setup
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof Alert; } });
        Phone.command("Dalej");
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof ProfileForm; } });
        Phone.type("* Nick", "Ala");
        Form f = (Form) Phone.shown();
        Calendar c = Calendar.getInstance();
        // Month 4 is May, as Calendar months count from 0; every DateField gets the date since the
        // form's labels are not relied on.
        c.set(1990, 4, 3);
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof DateField) ((DateField) f.get(i)).setDate(c.getTime());
        Phone.command("Zapisz");
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen() instanceof AccountMenu; } });
    }

    @AfterClass
    public static void stop() throws Exception {
        // Also stopped in e_errorReplies.
        portal.PortalServer.stop();
    }

    /** The next alert other than the progress one: its text, after pressing its first command. */
    static String alert() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // Progress alerts, whose text starts with "Trwa", are skipped so the result alert
                // is read.
                return Phone.shown() instanceof Alert && !((Alert) Phone.shown()).getString().startsWith("Trwa");
            }
        });
        final Alert a = (Alert) Phone.shown();
        Phone.command(a, null);
        // Waits for the alert to leave so the next call cannot read the same one.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() != a; } });
        return a.getString();
    }

    static void account(int item, String login, String password) throws Exception {
        // A new AccountMenu each time, so the cursor starts at the top: item 0 is log in, 1
        // register, which also asks to repeat the password.
        app.display.setScreen(new AccountMenu(app));
        // The app's own canvas being shown means no alert sits on top.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() == app.display; } });
        for (int i = 0; i < item; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof AccountForm; } });
        Phone.type("Login", login);
        Phone.type("Hasło", password);
        if (item == 1) Phone.type("Powtórz hasło", password);
        Phone.command("Ustaw");
    }

    /** SyncMenu item 0 "Pobierz", 1 "Wyślij", 2 "Ustaw hasło"; a transfer goes through its form with every item ticked. */
    static void sync(int item) throws Exception {
        app.display.setScreen(new SyncMenu(app));
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() == app.display; } });
        for (int i = 0; i < item; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof Form; } });
        // Item 2 leaves its password form open for the caller to fill in.
        if (item < 2) Phone.command(item == 0 ? "Pobierz" : "Wyślij");
    }

    @Test
    public void a_register() throws Exception {
        // An empty login is refused before anything is sent.
        account(1, "", "tajne");
        assertEquals("Login nie może być pusty!", alert());
        account(1, "ala", "tajne");
        assertEquals("Rejestracja zakończona pomyślnie.", alert());
        assertEquals("ala", app.settings.getDeviceAddress());
        assertEquals("tajne", app.settings.getPassword());
        // The registration reply is followed by the ad list, whose start message is the next
        // alert.
        assertEquals("Jest nowa wersja", alert()); // the ADLIST that follows: its start message
        account(1, "ala", "inne");
        // Same login again: the server reports it taken.
        assertEquals("Błąd: Login ala jest już zajęty", alert());
    }

    @Test
    public void b_logInBringsTheAdList() throws Exception {
        account(0, "ala", "zle");
        assertEquals("Błąd: Nieprawidłowy użytkownik lub hasło", alert());
        // Start message, banner time and stored ads are reset so the values checked after login
        // can only come from the ad list.
        app.settings.setStartMessage("");
        app.settings.setBannerTime(5);
        app.adManager.clearStore();
        account(0, "ala", "tajne");
        assertEquals("Logowanie zakończone pomyślnie.", alert());
        assertEquals("Jest nowa wersja", alert());
        assertEquals(7, app.settings.getBannerTime());
        assertEquals(40, app.settings.getPopupTime());
        assertEquals(3, app.settings.getPopupFirstShowTime());
        assertTrue(app.settings.isAdActionDisabled());
        assertTrue(app.settings.isVersionCurrent());
        assertEquals("127.0.0.1:1080", app.ggModule.settings.getProxy());
        assertEquals("~ukryty", app.ggModule.settings.getFooter());
        assertEquals(1, app.adManager.getCount());
    }

    @Test
    public void c_sendThenFetchBack() throws Exception {
        byte[] photo = Files.readAllBytes(new File("stubs/photos/zachod.png").toPath());
        app.settings.setImageData(photo, "png");
        app.settings.setDescription("Lubię morze");
        app.userList.getOrCreate("ola", "Ola", false).groupFlags = 1;
        // Sending uploads the ad's shown count, which the server adds up and the phone then resets
        // to 0.
        app.adManager.getAds()[0].shownCount = 3;
        sync(1);
        assertEquals("Przesyłanie danych zakończone pomyślnie.", alert());
        assertEquals(3, portal.PortalServer.adStats("baner")[0]);
        assertEquals(0, app.adManager.getAds()[0].shownCount);

        // Local photo, description and contacts are cleared so the fetch must restore them from
        // the server.
        app.settings.clearImage();
        app.settings.setDescription("");
        app.userList.entries.removeAllElements();
        sync(0);
        assertEquals("Przesyłanie danych zakończone pomyślnie.", alert());
        assertArrayEquals(photo, app.settings.getImageData());
        assertEquals("Lubię morze", app.settings.getDescription());
        assertEquals(1, app.userList.findByUid("ola").groupFlags);
    }

    @Test
    public void d_setPassword() throws Exception {
        sync(2);
        Phone.type("Wpisz swoje hasło do serwisu Nimbra.example:", "zle");
        // The wrong password is stored as typed, so the next send is refused.
        Phone.command("Ustaw");
        assertEquals("zle", app.settings.getPassword());
        sync(1);
        assertEquals("Błąd: Nieprawidłowy użytkownik lub hasło", alert());
        sync(2);
        Phone.type("Wpisz swoje hasło do serwisu Nimbra.example:", "tajne");
        Phone.command("Ustaw");
        sync(1);
        assertEquals("Przesyłanie danych zakończone pomyślnie.", alert());
    }

    /** A one-request portal on its port: REPLY (ISO-8859-1) to the request, then open until the phone closes. */
    static ServerSocket answer(final String reply) throws Exception {
        final ServerSocket ss = new ServerSocket();
        // Address reuse lets port 1080 be bound again right after an earlier socket on it closed.
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", 1080));
        new Thread() {
            public void run() {
                try {
                    Socket s = ss.accept();
                    InputStream in = s.getInputStream();
                    // One read is taken as the whole request; the reply goes out only after some
                    // request bytes arrive.
                    in.read(new byte[4096]);
                    s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                    while (in.read() != -1) ;
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // The caller closes it so no later connection is accepted.
        return ss;
    }

    @Test
    public void e_errorReplies() throws Exception {
        // Stopping the portal frees the port for answer().
        portal.PortalServer.stop();
        ServerSocket ss = answer("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n");
        sync(1);
        assertEquals("Błąd: java.io.IOException: HTTP response code: 503 (Service Unavailable)", alert());
        ss.close();
        // With the socket closed nothing listens, so the phone reports it cannot connect.
        sync(1);
        assertEquals("Błąd: java.io.IOException: Nie można nawiązać połączenia", alert());
    }

    /** A chunked reply on a connection the server keeps open ends at its zero chunk. */
    @Test
    public void f_chunkedReplyOnOpenConnection() throws Exception {
        // One 4-byte chunk, then the zero-size chunk that ends the body.
        ServerSocket ss = answer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n\2\0\0\0\r\n0\r\n\r\n");
        sync(1);
        assertEquals("Przesyłanie danych zakończone pomyślnie.", alert());
        ss.close();
    }

    /** Action 6 (a user search) sends its empty title and text; the reply (i32 version, i32 size, i32 count, profiles) shows "Wyniki". */
    @Test
    public void g_searchShowsResults() throws Exception {
        String user = "ela\0\3\5\306\7\252\0" + "123\0\0\0\0\0\0\0" + "Ela\0\0\0\0" + "\0\0\0\0\0\0\0\0\0";
        // (char) user.length() fills one byte of the size field, valid while the record is under
        // 256 characters, and three zero bytes follow.
        String body = "\15\0" + "\1\0\0\0" + (char) user.length() + "\0\0\0" + "\1\0\0\0" + user;
        ServerSocket ss = answer("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        // Constructing the task is all the test does; it then waits for the results list.
        new ServerTask((byte) 6, false, false, false);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen() instanceof ListPanel; } });
        ss.close();
    }
}
