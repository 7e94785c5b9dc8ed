package midlet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.Socket;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Otoczenie presence and messages over XMPP, against Debian's prosody started here (temp data dir), with
 * accounts made by the portal stand-in's REGISTER. Phone A (alice) is this JVM, phone B (bob) a child JVM
 * (PhoneProcess) with no Bluetooth device manager, so nobody is in Bluetooth range. The tests run in name
 * order; each goes on from where the one before left the phones. Static helpers run on either phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppTest {
    static Process prosody;
    static PhoneProcess b;
    static AppController a;
    static File home = new File("target/xmpp-phone-b"), data;

    @BeforeClass
    public static void start() throws Exception {
        data = java.nio.file.Files.createTempDirectory("xmpp").toFile();
        try {
            new Socket("127.0.0.1", 5222).close();
            throw new AssertionError("127.0.0.1:5222 is taken (a system prosody? stop it: service prosody stop)");
        } catch (java.io.IOException free) { }
        ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", "stubs/prosody/prosody.cfg.lua");
        pb.environment().put("NIMBRA_XMPP_DATA", data.getPath());
        prosody = pb.redirectErrorStream(true).redirectOutput(new File(data, "stdout.log")).start();
        System.setProperty("portal.state", new File(data, "portal.state").getPath());
        System.setProperty("portal.xmppRegister", "env NIMBRA_XMPP_DATA=" + data.getPath() + " stubs/prosody/register.sh %s %s");
        Thread server = new Thread() {
            public void run() {
                try { portal.PortalServer.main(new String[0]); } catch (Exception e) { e.printStackTrace(); }
            }
        };
        server.setDaemon(true);
        server.start();
        for (int i = 0; ; i++)
            try { new Socket("127.0.0.1", 5222).close(); new Socket("127.0.0.1", 1080).close(); break; }
            catch (java.io.IOException e) { if (i > 100) throw e; Thread.sleep(100); }
        deleteAll(home);
        b = PhoneProcess.start("B", home);
        b.call(XmppTest.class, "register", "Bartek", "bob", "haslo2");
        a = Phone.start();
        register("Ania", "alice", "hasło1");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (b != null) b.stop();
        if (prosody != null) { prosody.destroy(); prosody.waitFor(); }
        deleteAll(data);
    }

    static void deleteAll(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }

    /** First start: profile, then "Załóż konto" (portal REGISTER, which makes the XMPP account); back on the main menu. */
    static String register(String nick, String login, String password) throws Exception {
        until(() -> Phone.shown() instanceof ProfileForm);
        Phone.type("* Nick", nick);
        Form f = (Form) Phone.shown();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof DateField) {
                Calendar c = Calendar.getInstance();
                c.set(1990, 4, 17);
                ((DateField) f.get(i)).setDate(c.getTime());
            }
        Phone.command("Zapisz");
        until(() -> Phone.screen() instanceof AccountMenu);
        Phone.choose("Za\u0142\u00f3\u017c konto");
        Phone.waitFor(() -> Phone.shown() instanceof AccountForm);
        Phone.type("Login", login);
        Phone.type("Has\u0142o", password);
        Phone.type("Powt\u00f3rz has\u0142o", password);
        Phone.command("Ustaw");
        Phone.waitFor(() -> login.equals(AppController.instance.settings.getDeviceAddress()));
        return settle();
    }

    /** Closes the alerts that come (registration done, no Bluetooth), as the user would, until the check holds. */
    static void until(Phone.Check c) throws Exception {
        Phone.waitFor(() -> {
            if (Phone.shown() instanceof Alert && !((Alert) Phone.shown()).getString().startsWith("Trwa")) Phone.dismiss();
            return c.ok();
        });
    }

    /** Back on the main menu after a start or a registration, with the alerts that came closed. */
    static String settle() throws Exception {
        Thread.sleep(2000);
        until(() -> Phone.shown() == AppController.instance.display && Phone.screen() instanceof MainMenu);
        return "ok";
    }

    /** Otoczenie → Status → ITEM ("Połączony" / "Niepołączony"). */
    static String status(String item) throws Exception {
        Phone.choose("Status");
        Phone.waitFor(() -> Phone.screen() instanceof StatusForm);
        Phone.choose(item);
        return "ok";
    }

    /** Waits until the Otoczenie status icon is CONNECTED's and stays so (it blinks while connecting). */
    static String waitIcon(String connected) throws Exception {
        ImageResources r = AppController.instance.imageResources;
        Image want = Boolean.parseBoolean(connected) ? r.getStatusConnected() : r.getStatusNotConnected();
        java.lang.reflect.Field f = AppController.class.getDeclaredField("statusIcon");
        f.setAccessible(true);
        for (int stable = 0, i = 0; stable < 4; i++, Thread.sleep(300)) {
            stable = f.get(AppController.instance) == want ? stable + 1 : 0;
            if (i == 100) throw new AssertionError("status icon not " + (Boolean.parseBoolean(connected) ? "connected" : "not connected"));
        }
        return "ok";
    }

    @Test
    public void a_statusConnectsAndDisconnects() throws Exception {
        status("Po\u0142\u0105czony");
        waitIcon("true");
        assertEquals(XmppSession.OPEN, session().getState());
        status("Niepo\u0142\u0105czony");
        waitIcon("false");
        assertEquals(XmppSession.CLOSED, session().getState());
    }

    @Test
    public void b_connectsAtStartWithAccount() throws Exception {
        b.stop();
        b = PhoneProcess.start("B", home);
        b.call(XmppTest.class, "settle");
        b.call(XmppTest.class, "waitIcon", "true");
        assertEquals("0", b.call(XmppTest.class, "state"));
    }

    /** Bartek is a known user (as after an earlier meeting) but not in Bluetooth range: the message goes over XMPP. */
    @Test
    public void c_messageGoesOverXmpp() throws Exception {
        status("Po\u0142\u0105czony");
        waitIcon("true");
        a.userList.getOrCreate("bob", "Bartek", false);
        Phone.choose("Kontakty");
        Phone.waitFor(() -> Phone.screen() instanceof ContactListForm);
        Phone.choose("Bartek");
        Phone.waitFor(() -> Phone.screen() instanceof ContactActionMenu);
        Phone.choose("Rozmowa");
        Phone.waitFor(() -> Phone.shown() instanceof MessageComposer);
        ((TextBox) Phone.shown()).setString("Cze\u015b\u0107 <Bartek> & co");
        Phone.command("Wy\u015blij");
        Phone.waitFor(() -> chat(a.userList.findByUid("bob")).contains("i+"));
        b.call(XmppTest.class, "waitChat", "alice", "Cze\u015b\u0107 <Bartek> & co");
        for (int i = 0; i < 4 && !(Phone.screen() instanceof MainMenu); i++) Phone.key(Phone.SOFT_RIGHT);
    }

    /** Ania wrote to Bartek, so she is on his list: her going off and on line shows in his Kontakty. */
    @Test
    public void d_presenceShowsInKontakty() throws Exception {
        status("Niepo\u0142\u0105czony");
        status("Po\u0142\u0105czony");
        b.call(XmppTest.class, "waitPresence", "alice", "true");
        status("Niepo\u0142\u0105czony");
        b.call(XmppTest.class, "waitPresence", "alice", "false");
        // Bartek's list (Ania) goes to the server as roster items when he logs in again
        b.call(XmppTest.class, "status", "Niepo\u0142\u0105czony");
        b.call(XmppTest.class, "status", "Po\u0142\u0105czony");
        b.call(XmppTest.class, "waitIcon", "true");
    }

    @Test
    public void e_wrongPasswordAsksForIt() throws Exception {
        status("Niepo\u0142\u0105czony");
        waitIcon("false");
        a.settings.setPassword("zle");
        status("Po\u0142\u0105czony");
        Phone.waitFor(() -> Phone.shown() instanceof AccountForm);
        Phone.type("Wpisz swoje has\u0142o do serwisu Nimbra.example:", "has\u0142o1");
        Phone.command("Ustaw");
        waitIcon("true");
        assertEquals("has\u0142o1", a.settings.getPassword());
    }

    /** The server going away while connected shows as not connected. */
    @Test
    public void f_serverGoneShowsNotConnected() throws Exception {
        prosody.destroy();
        prosody.waitFor();
        waitIcon("false");
        assertEquals(XmppSession.CLOSED, session().getState());
    }

    static String state() throws Exception {
        return String.valueOf(session().getState());
    }

    /** The chat with USER: every line of every entry. */
    static String chat(NearbyUser u) {
        try {
            java.lang.reflect.Field f = NearbyUser.class.getDeclaredField("chatPage");
            f.setAccessible(true);
            return Phone.lines((MessageLog) f.get(u));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String waitChat(String user, String text) throws Exception {
        Phone.waitFor(() -> AppController.instance.roster.findByUid(user) != null
                && chat(AppController.instance.roster.findByUid(user)).contains(text));
        return "ok";
    }

    /** Waits until USER is on the Kontakty list with this XMPP availability. */
    static String waitPresence(String user, String online) throws Exception {
        Phone.waitFor(() -> {
            NearbyUser u = AppController.instance.userList.findByUid(user);
            return u != null && u.isAppAvailable() == Boolean.parseBoolean(online);
        });
        return "ok";
    }

    static XmppSession session() throws Exception {
        java.lang.reflect.Field f = ConnectionCallbacks.class.getDeclaredField("session");
        f.setAccessible(true);
        return (XmppSession) f.get(AppController.instance.xmppCallbacks);
    }
}
