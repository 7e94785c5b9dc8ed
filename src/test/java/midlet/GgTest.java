package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Gadu-Gadu against the GG server stand-in (and the hub in the portal stand-in) started here. The phone
 * (this JVM) is 1001 and dials the server through a relay on 8075 that the test can cut; 1002 (Bartek) is
 * a raw GG client in the test. The tests run in name order, each from where the one before left the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GgTest {
    static AppController app;
    static Peer bartek;
    /**
     * Sockets are recorded in accept order as pairs, phone side then server side, so
     * relayed.get(size - 2) is the phone end of the newest link. Vector is synchronized, which
     * matters because the relay thread adds to it.
     */
    static final Vector<Socket> relayed = new Vector<Socket>();

    @BeforeClass
    public static void start() throws Exception {
        daemon(() -> { gg.GgServer.main(new String[] {"stubs/gg-accounts.properties"}); return null; });
        daemon(() -> { portal.PortalServer.main(new String[0]); return null; });
        final ServerSocket relay = new ServerSocket(8075, 50, InetAddress.getByName("127.0.0.1"));
        // Each accepted phone socket gets its own new connection to the server, and a pipe runs in
        // each direction between them.
        daemon(() -> { while (true) { Socket a = relay.accept(), b = new Socket("127.0.0.1", 8074); relayed.add(a); relayed.add(b); pipe(a, b); pipe(b, a); } });
        // Polls both ports every 100 ms until they accept a connection, rethrowing after about a
        // hundred failures.
        for (int i = 0; ; i++)
            try { new Socket("127.0.0.1", 8074).close(); new Socket("127.0.0.1", 1080).close(); break; }
            catch (IOException e) { if (i > 100) throw e; Thread.sleep(100); }
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        com.intel.bluetooth.rmi.Server.start("8090");
        app = Phone.start();
        toMainMenu();
        // The peer asks to be notified about 1001, so it receives the phone's status changes.
        bartek = new Peer(1002, "bartek1", 2, 1001);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (bartek != null) bartek.s.close();
    }

    static void daemon(java.util.concurrent.Callable<Object> c) {
        // Exceptions are printed, not rethrown, and the daemon flag keeps these threads from
        // holding the JVM open.
        Thread t = new Thread(() -> { try { c.call(); } catch (Exception e) { e.printStackTrace(); } });
        t.setDaemon(true);
        t.start();
    }

    static void pipe(Socket from, Socket to) {
        daemon(() -> { byte[] b = new byte[4096]; InputStream in = from.getInputStream();
            // Copies until read returns -1, then closes the destination, so the far side sees the
            // drop.
            for (int n; (n = in.read(b)) > 0; ) to.getOutputStream().write(b, 0, n);
            to.close(); return null; });
    }

    /** First start: the profile setup, then back from the account menu to the main menu. */
    static String toMainMenu() throws Exception {
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
        Phone.type("* Nick", "Ala");
        Form f = (Form) Phone.shown();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof DateField) ((DateField) f.get(i)).setDate(new java.util.Date(500000000000L));
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof AccountMenu);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        return "ok";
    }

    /** Main menu, page "Gadu-Gadu", the item labelled so. */
    static void gg(String item) throws Exception {
        MainMenu m = AppController.instance.mainScreen;
        Phone.waitFor(() -> Phone.screen() == m);
        while (!"Gadu-Gadu".equals(m.pages[m.currentPage].title)) Phone.key(Phone.RIGHT);
        Phone.choose(item);
    }

    /** GG → Status → ITEM; waits for the base state it asks for. */
    static String status(String item) throws Exception {
        gg("Status");
        Phone.waitFor(() -> Phone.screen() instanceof StatusMenu);
        Phone.choose(item);
        // Dostępny maps to base state 2, Zaraz wracam to 3, Niewidoczny to 20, and any other item
        // to 1.
        final int want = item.equals("Dostępny") ? 2 : item.equals("Zaraz wracam") ? 3 : item.equals("Niewidoczny") ? 20 : 1;
        Phone.waitFor(() -> GGSession.baseState(MainController.instance.connection.getCurrentState()) == want);
        // "Niedostępny" closes the socket 300 ms later
        java.lang.reflect.Field running = SocketWorker.class.getDeclaredField("running");
        running.setAccessible(true);
        SocketWorker w = GGSession.getSocket(MainController.instance.connection);
        // Only state 1 also waits for the worker's running flag to clear; every other state passes
        // at once.
        Phone.waitFor(() -> { try { return want != 1 || !running.getBoolean(w); } catch (Exception e) { return false; } });
        return "ok";
    }

    /** GG → Ustawienia: fills the fields named (label, text, label, text...) and saves. */
    static String settings(String... fields) throws Exception {
        gg("Ustawienia");
        Phone.waitFor(() -> Phone.shown() instanceof GGSettingsForm);
        // Arguments are read as label/value pairs, for example settings("Serwer (host:port)", "")
        // clears the server.
        for (int i = 0; i < fields.length; i += 2) Phone.type(fields[i], fields[i + 1]);
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        return "ok";
    }

    static String alertText() throws Exception {
        Phone.waitFor(() -> Phone.shown() instanceof Alert);
        return ((Alert) Phone.shown()).getString();
    }

    static ChatContact contact(int uin) throws Exception {
        Phone.waitFor(() -> MainController.instance.contacts.findById(uin) != null);
        return MainController.instance.contacts.findById(uin);
    }

    /** Kontakty → the contact named so → its menu. */
    static void contactMenu(String name) throws Exception {
        gg("Kontakty");
        Phone.waitFor(() -> Phone.screen() instanceof ContactListScreen);
        Phone.choose(name);
        Phone.waitFor(() -> Phone.screen() instanceof ContactEditForm);
    }

    /** Right soft key until the main menu. */
    static void back() throws Exception {
        // At most five presses, followed by a wait, because the last screen change may still be in
        // progress.
        for (int i = 0; i < 5 && !(Phone.screen() instanceof MainMenu); i++) Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
    }

    /** The chat with C: every line of every entry. */
    static String chat(ChatContact c) throws Exception {
        java.lang.reflect.Field f = ChatContact.class.getDeclaredField("chat");
        f.setAccessible(true);
        return Phone.lines((MessageLog) f.get(c));
    }

    static String waitChat(String uin, String text) throws Exception {
        // The uin arrives as a string because p.call passes string arguments to the child phone.
        ChatContact c = contact(Integer.parseInt(uin));
        Phone.waitFor(() -> { try { return chat(c).contains(text); } catch (Exception e) { return false; } });
        return "ok";
    }

    @Test
    public void a_statusWithoutNumberLeadsToSettingsWhichAreSaved() throws Exception {
        gg("Status");
        assertEquals("Numer Gadu-Gadu oraz hasło nie zostały ustawione!", alertText());
        Phone.command("OK");
        Phone.waitFor(() -> Phone.shown() instanceof GGSettingsForm);
        Phone.type("Numer Gadu-Gadu", "1001");
        Phone.type("Hasło", "ala123");
        Phone.type("Serwer (host:port)", "127.0.0.1:8075");
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        // A fresh UserProfile must see the values the form saved.
        UserProfile stored = new UserProfile();
        assertEquals(1001, stored.getUserId());
        assertEquals("ala123", stored.getPassword());
        assertEquals("127.0.0.1:8075", stored.getServer());
    }

    @Test
    public void b_wrongPasswordIsReported() throws Exception {
        // The wrong password is set directly in settings, bypassing the form, and the correct one
        // is restored at the end.
        app.ggModule.settings.setPassword("zle");
        gg("Status");
        Phone.waitFor(() -> Phone.screen() instanceof StatusMenu);
        Phone.choose("Dostępny");
        assertEquals("Nie można się zalogować do sieci Gadu-Gadu: Nieprawidłowy numer GG lub hasło.", alertText());
        Phone.command("OK");
        assertEquals(1, GGSession.baseState(app.ggModule.connection.getCurrentState()));
        // the closed connection (no login OK) is reported: the status icon stops blinking
        java.lang.reflect.Field blinking = MainController.class.getDeclaredField("blinking");
        blinking.setAccessible(true);
        Phone.waitFor(() -> { try { return !blinking.getBoolean(app.ggModule); } catch (Exception e) { return false; } });
        app.ggModule.settings.setPassword("ala123");
    }

    @Test
    public void c_statusMenuConnectsChangesAndDisconnects() throws Exception {
        status("Dostępny");
        // Each phone status must reach the peer as a matching status for 1001 before the next
        // change is made.
        bartek.waitStatus(1001, 4);
        status("Zaraz wracam");
        bartek.waitStatus(1001, 5);
        status("Niewidoczny");
        bartek.waitStatus(1001, 1);
        status("Niedostępny");
        bartek.waitStatus(1001, 21);
    }

    @Test
    public void d_descriptionGoesOutWithTheStatus() throws Exception {
        status("Dostępny");
        bartek.waitStatus(1001, 4);
        gg("Status");
        Phone.waitFor(() -> Phone.screen() instanceof StatusMenu);
        Phone.choose("Opis: www.vendor.example");
        Phone.waitFor(() -> Phone.shown() instanceof DescriptionBox);
        ((TextBox) Phone.shown()).setString("Na spacerze");
        Phone.command("Ustaw");
        // The peer receives the typed text joined to the suffix shown in the menu item.
        assertEquals("Na spacerze | www.vendor.example", bartek.waitStatus(1001, 4));
        back();
    }

    @Test
    public void e_addedContactShowsLiveStatusAndTheOnlineBadge() throws Exception {
        gg("Kontakty");
        Phone.waitFor(() -> Phone.screen() instanceof ContactListScreen);
        // On the contact list, the left soft key opens the add-contact form.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.shown() instanceof AddContactForm);
        Phone.type("Nazwa", "Bartek");
        Phone.type("Numer Gadu-Gadu", "1002");
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof ContactListScreen);
        ChatContact c = contact(1002);
        Phone.waitFor(() -> c.getStatus() == 2 && app.onlineCount == 1);
        assertTrue(c.getIconImage() == app.ggModule.statusIcons.getIcon(2));
        // A 17-byte body made of three ints (3, 0, 5) and the 5 bytes of "Obiad" must change the
        // contact's status and note on the phone.
        bartek.send(0x38, Peer.buf(17).putInt(3).putInt(0).putInt(5).put("Obiad".getBytes()).array());
        Phone.waitFor(() -> c.getStatus() == 5 && "Obiad".equals(c.getStatusNote()));
        assertTrue(c.getIconImage() == app.ggModule.statusIcons.getIcon(5));
        back();
    }

    @Test
    public void f_messagesGoBothWaysWithAckAndPreviousRefillsTheComposer() throws Exception {
        bartek.message(1001, "Hej Ala");
        waitChat("1002", "Hej Ala");
        contactMenu("Bartek");
        Phone.choose("Rozmowa");
        Phone.waitFor(() -> Phone.screen() instanceof PostScreen);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof MessageComposer);
        ((TextBox) Phone.shown()).setString("Cześć Bartku, zażółć gęślą jaźń");
        Phone.command("Wyślij");
        // received() returns the sender's uin, then the text.
        assertEquals("1001: Cześć Bartku, zażółć gęślą jaźń", bartek.received());
        // In the chat lines the mark line comes before the sent text.
        waitChat("1002", "+\nCześć Bartku");
        back();
        contactMenu("Bartek");
        Phone.choose("Poprzednia wiad.");
        Phone.waitFor(() -> Phone.shown() instanceof MessageComposer);
        assertEquals("Cześć Bartku, zażółć gęślą jaźń", ((TextBox) Phone.shown()).getString());
        Phone.command("Anuluj");
        back();
    }

    @Test
    public void g_messageFromAnUnknownNumberMakesAContact() throws Exception {
        // With no notify list, the peer sends an empty 0x12 packet instead of 0x10.
        Peer celina = new Peer(1003, "celina7", 2);
        celina.message(1001, "Kto to?");
        celina.s.close();
        ChatContact c = contact(1003);
        // A contact created from an unknown sender has status 0 and the uin as its title.
        assertEquals(0, c.getStatus());
        assertEquals("1003", c.getTitle());
        waitChat("1003", "Kto to?");
    }

    @Test
    public void h_rozmowyListsTheGgChats() throws Exception {
        gg("Rozmowy");
        Phone.waitFor(() -> Phone.screen() instanceof ConversationsMenu);
        // The new contact is listed under its uin.
        Phone.choose("1003");
        Phone.waitFor(() -> Phone.screen() == app.chatScreen && app.chatScreen.getText() != null);
        back();
    }

    @Test
    public void i_contactMenuShowsCatalogAndDescription() throws Exception {
        contactMenu("Bartek");
        Phone.choose("Katalog publiczny");
        Phone.waitFor(() -> Phone.screen() instanceof CatalogScreen);
        ChatContact c = contact(1002);
        // The catalog fills the contact's profile fields, which are read right after the screen
        // opens.
        assertEquals("Łódź", c.profile.city);
        assertEquals("Bartłomiej", c.profile.firstName);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() instanceof ContactEditForm);
        Phone.choose("Opis: Obiad");
        assertEquals("Obiad", alertText());
        Phone.command("OK");
        back();
    }

    @Test
    public void j_contactIsEditedAndRemoved() throws Exception {
        contactMenu("Bartek");
        Phone.choose("Edytuj kontakt");
        Phone.waitFor(() -> Phone.shown() instanceof AddContactForm);
        Phone.type("Nazwa", "Bartosz");
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof ContactEditForm);
        assertEquals("Bartosz", contact(1002).getTitle());
        Phone.choose("Usuń");
        assertEquals("Czy  na pewno chcesz usunąć kontakt?", alertText());
        Phone.command("Tak");
        // Removing the only online contact brings the online count down to zero.
        Phone.waitFor(() -> app.ggModule.contacts.findById(1002) == null && app.onlineCount == 0);
        back();
    }

    @Test
    public void k_importNeedsAStatusThenBringsTheServersList() throws Exception {
        status("Niedostępny");
        gg("Import kontaktów");
        assertTrue(alertText().startsWith("Musisz zmienić status"));
        // The OK may time out if the alert is already gone, so that AssertionError is swallowed.
        try { Phone.command("OK"); } catch (AssertionError timedOut) { }
        status("Dostępny");
        // the list in parts, as the server sends a long one (status 4, the last 6): a line cut after its CR, one over two parts
        OutputStream phone = relayed.get(relayed.size() - 2).getOutputStream();
        for (String part : new String[] {";;;Dawid;;;1004;\r", "\n;;;Ew", "a;;;1005;", "\r\n"})
            phone.write(Peer.buf(9 + part.length()).putInt(0x10).putInt(1 + part.length()).put((byte) 4).put(part.getBytes()).array());
        gg("Import kontaktów");
        alertText();
        Phone.command("Tak");
        Phone.waitFor(() -> Phone.shown() instanceof Alert && "Lista kontaktów zaimportowana pomyślnie.".equals(((Alert) Phone.shown()).getString()));
        Phone.command("OK");
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        assertEquals("Bartek Żurawski", contact(1002).getTitle());
        assertEquals("Celina", contact(1003).getTitle());
        assertEquals("Dawid", contact(1004).getTitle());
        assertEquals("Ewa", contact(1005).getTitle());
        Phone.waitFor(() -> contact1002Online());
    }

    static boolean contact1002Online() {
        ChatContact c = MainController.instance.contacts.findById(1002);
        return c != null && GGSession.baseState(c.getStatus()) == 3;
    }

    @Test
    public void l_droppedConnectionResetsContactsAndReconnects() throws Exception {
        // Closing every recorded socket cuts the phone's link, and the phone must reconnect
        // without any test action.
        for (Socket s : relayed) s.close();
        Phone.waitFor(() -> GGSession.baseState(app.ggModule.connection.getCurrentState()) == 1 && app.onlineCount == 0);
        assertEquals(1, contact(1002).getStatus());
        Phone.waitFor(() -> GGSession.baseState(app.ggModule.connection.getCurrentState()) == 2 && contact1002Online());
    }

    /** A second phone (child JVM, file RMS) as 1003: settings, start status and the last messages outlive a restart. */
    @Test
    public void m_restartKeepsSettingsAndMessagesAndConnectsWithTheStartStatus() throws Exception {
        // The directory has a fixed name and is deleted first, so the child phone starts empty.
        File home = new File("target/gg-phone");
        deleteAll(home);
        PhoneProcess p = PhoneProcess.start("C", home);
        try {
            p.call(GgTest.class, "toMainMenu");
            p.call(GgTest.class, "startStatus");
            p.call(GgTest.class, "status", "Dostępny");
            bartek.message(1003, "Do jutra");
            p.call(GgTest.class, "waitChat", "1002", "Do jutra");
            p.stop();
            p = PhoneProcess.start("C", home);
            // After the restart the phone must connect on its own, with no status chosen.
            p.call(GgTest.class, "waitConnected");
            // The restored message is followed by a closing line in the chat.
            p.call(GgTest.class, "waitChat", "1002", "Do jutra\nKoniec poprzedniej rozmowy");
        } finally {
            p.stop();
        }
    }

    /** No server set: the hub (the proxy setting) answers with the server's address as its last word. */
    @Test
    public void n_hubAnswerEndingWithTheServerAddressConnects() throws Exception {
        status("Niedostępny");
        settings("Serwer (host:port)", "");
        ServerSocket hub = new ServerSocket(1081, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> { try (Socket s = hub.accept()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            while (!r.readLine().isEmpty()) { }
            s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 18\r\n\r\n0 0 127.0.0.1:8075".getBytes());
        } return null; });
        // Setting the proxy host to the hub means the next connection asks the hub for the server.
        app.ggModule.connection.setProxyHost("127.0.0.1:1081");
        status("Dostępny");
    }

    static void deleteAll(File f) {
        File[] in = f.listFiles();
        // listFiles returns null for a plain file or a missing path, so the recursion stops there.
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }

    /** Number, password and the start status "Zaraz wracam" in GG → Ustawienia (the server comes from the hub). */
    static String startStatus() throws Exception {
        gg("Ustawienia");
        Phone.waitFor(() -> Phone.shown() instanceof GGSettingsForm);
        Phone.type("Numer Gadu-Gadu", "1003");
        Phone.type("Hasło", "celina7");
        ((javax.microedition.lcdui.ChoiceGroup) ((Form) Phone.shown()).get(2)).setSelectedIndex(2, true);
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        return "ok";
    }

    static String waitConnected() throws Exception {
        // instance can be null right after the restart; the check is for the exact state 5, not a
        // base state.
        Phone.waitFor(() -> MainController.instance != null && MainController.instance.connection.getCurrentState() == 5);
        assertEquals(1003, new UserProfile().getUserId());
        return "ok";
    }

    /** A GG user speaking the packets itself. */
    static final class Peer {
        final Socket s;
        final DataInputStream in;
        final OutputStream out;

        Peer(int uin, String password, int status, int... notify) throws IOException {
            s = new Socket("127.0.0.1", 8074);
            // The 30-second timeout makes a missing packet fail the read instead of hanging the
            // test.
            s.setSoTimeout(30000);
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            ByteBuffer l = buf(105).putInt(uin).put((byte) 'p').put((byte) 'l').put((byte) 1)
                    .putInt(gg.GgServer.gg32(password, le(read(1), 0)));
            // The remaining login fields are written at fixed offsets in the 105-byte body.
            l.putInt(71, status).putInt(75, 0x140000).putInt(79, 0x404);
            send(0x31, l.array());
            read(0x35);
            ByteBuffer n = buf(5 * notify.length);
            // Each notify entry is 5 bytes: the uin followed by the byte 3.
            for (int u : notify) n.putInt(u).put((byte) 3);
            send(notify.length == 0 ? 0x12 : 0x10, n.array());
        }

        static ByteBuffer buf(int n) {
            return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        }

        static int le(byte[] b, int o) {
            return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(o);
        }

        void send(int type, byte[] body) throws IOException {
            out.write(buf(8 + body.length).putInt(type).putInt(body.length).put(body).array());
        }

        /** Sends TEXT to UIN; fails unless the server acks it delivered (2). */
        void message(int uin, String text) throws IOException {
            byte[] t = text.getBytes("windows-1250");
            // The body is three ints, the text and a zero byte, so "Hej Ala" takes 12 + 7 + 1 = 20
            // bytes.
            send(0x0b, buf(13 + t.length).putInt(uin).putInt(7).putInt(8).put(t).array());
            assertEquals(2, le(read(0x05), 0));
        }

        /** The next message: "sender: text". */
        String received() throws IOException {
            byte[] m = read(0x0a);
            // The sender is the first int; the text starts at offset 16 and drops the final byte.
            return le(m, 0) + ": " + new String(m, 16, m.length - 17, "windows-1250");
        }

        /** Reads status packets until UIN shows with this status; returns its description. */
        String waitStatus(int uin, int status) throws IOException {
            while (true) {
                byte[] h = new byte[8];
                in.readFully(h);
                byte[] b = new byte[le(h, 4)];
                in.readFully(b);
                // Only types 0x36 and 0x37 are scanned. Each entry is 28 bytes plus the
                // description length stored at o+24, so an entry with an 11-byte description moves
                // o on by 39.
                for (int o = 0; (le(h, 0) == 0x36 || le(h, 0) == 0x37) && o < b.length; o += 28 + le(b, o + 24))
                    if (le(b, o) == uin && (le(b, o + 4) & 0xff) == status) return new String(b, o + 28, le(b, o + 24), "UTF-8");
            }
        }

        /** Reads packets until one of this type; returns its body. */
        byte[] read(int type) throws IOException {
            while (true) {
                byte[] h = new byte[8];
                in.readFully(h);
                byte[] b = new byte[le(h, 4)];
                in.readFully(b);
                // Packets of other types are read and discarded.
                if (le(h, 0) == type) return b;
            }
        }
    }
}
