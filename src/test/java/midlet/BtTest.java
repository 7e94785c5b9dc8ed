/*
 * End-to-end tests of the nearby-user Bluetooth feature across two emulated phones. The JUnit
 * methods act on phone A directly and reach phone B through b.call, which passes the class, a
 * static helper's name and string arguments. Helpers drive the UI through Phone and poll with
 * Phone.waitFor, reading app state from AppController.instance, and by reflection where a field is
 * private. They return "ok" or a state string, so a result from B comes back as text. The tests
 * run in name order and each starts from the phones as the previous one left them, so t11, which
 * restarts B, and t13, which stops it, must stay near the end.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Otoczenie over Bluetooth between two phones on BlueCove's emulator stack: phone A is this JVM,
 * phone B a child JVM (PhoneProcess); BlueCove's device manager runs in this JVM. The static
 * helpers below run on either phone (on B through b.call).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BtTest {
    /**
     * Handle to phone B's child process; t11 replaces it with a restarted process and t13 sets it
     * to null after stopping it.
     */
    static PhoneProcess b;
    /**
     * Phone B's storage directory carries a timestamp, so each run starts B on a new directory,
     * while t11's restart reuses the same one to check what was saved.
     */
    static File home = new File("target/bt-phone-b-" + System.currentTimeMillis());
    /**
     * Phone A's controller, which the tests read and drive directly without going through a call.
     */
    static AppController a;

    @BeforeClass
    public static void startPhones() throws Exception {
        // The emulator properties and BlueCove's device manager on port 8090 are set up before
        // either phone starts, so both phones find the shared emulated Bluetooth stack already
        // running.
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        com.intel.bluetooth.rmi.Server.start("8090");
        b = PhoneProcess.start("B", home);
        // B is started and runs its own first-start setup before A starts here and runs the same
        // setup with its own nick.
        b.call(BtTest.class, "setup", "Bartek");
        a = Phone.start();
        setup("Ania");
    }

    @AfterClass
    public static void stopPhones() throws Exception {
        // The null check is needed because t13 stops B and clears b, leaving nothing for this
        // method to stop.
        if (b != null) b.stop();
    }

    /** First start: saves nick and birth date in the profile form and leaves the account menu. */
    static String setup(String nick) throws Exception {
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
        Phone.type("* Nick", nick);
        Form f = (Form) Phone.shown();
        Calendar c = Calendar.getInstance();
        // Calendar months count from zero, so (1990, 4, 17) is 17 May 1990; the time of day stays
        // at the current time.
        c.set(1990, 4, 17);
        // Every DateField on the form gets the date, so the field is found by its type and its
        // label is never needed.
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof DateField) ((DateField) f.get(i)).setDate(c.getTime());
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof AccountMenu);
        // The right soft key leaves the account menu without creating an account, which the
        // following wait confirms by expecting MainMenu.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        // The device address goes back to the caller; when setup runs on A the value is ignored.
        return AppController.instance.settings.getDeviceAddress();
    }

    /** Back to the main menu once no alert is up. */
    static void home() throws Exception {
        // Each poll takes one step: it dismisses an alert if one is shown, otherwise it succeeds
        // once MainMenu is current, otherwise it forces the main screen. It returns true only when
        // no alert is shown and the main menu is the current screen.
        Phone.waitFor(() -> {
            if (Phone.shown() instanceof javax.microedition.lcdui.Alert) Phone.dismiss();
            else if (Phone.screen() instanceof MainMenu) return true;
            else AppController.instance.display.setScreen(AppController.instance.mainScreen);
            return false;
        });
    }

    /** "Skanuj" on the Otoczenie page; waits until NICK is in range (or, with "-NICK", out of it). */
    static String scanFor(String nick) throws Exception {
        // A leading "-" inverts the wait: "-Bartek" waits for the same entry to remain listed but
        // no longer connected.
        boolean gone = nick.startsWith("-");
        String n = gone ? nick.substring(1) : nick;
        home();
        Phone.choose("Skanuj");
        // Waiting for the scan to begin first ensures that the next wait sees this scan finish
        // rather than the idle state from before the scan.
        Phone.waitFor(() -> scanning());
        // Both directions require the entry to exist, so a user removed from the list entirely
        // never satisfies the wait.
        await(() -> !scanning() && user(n) != null && user(n).isConnected() != gone);
        return "ok";
    }

    /** A wait for a Bluetooth exchange: BlueCove's emulator may refuse a second link for a while (RequestQueue retries in 15 s). */
    static void await(Phone.Check c) throws InterruptedException {
        // The wait runs a second full time if the first one times out with an AssertionError,
        // which doubles the time allowed and covers one refused link being retried. A second
        // timeout propagates to the caller.
        try {
            Phone.waitFor(c);
        } catch (AssertionError e) {
            Phone.waitFor(c);
        }
    }

    static boolean scanning() {
        // Reads protocol.transport.searching by reflection; the field must hold a Boolean for the
        // cast to succeed.
        return (Boolean) Phone.field(Phone.field(AppController.instance.protocol, "transport"), "searching");
    }

    static NearbyUser user(String nick) {
        // Linear search of the list entries by title; the first match wins, and null means no
        // entry has that title yet.
        java.util.Vector v = AppController.instance.userList.entries;
        for (int i = 0; i < v.size(); i++)
            if (nick.equals(((NearbyUser) v.elementAt(i)).getTitle())) return (NearbyUser) v.elementAt(i);
        return null;
    }

    /** Kontakty, then NICK's menu (ContactActionMenu), then ITEM there. */
    static String menu(String nick, String item) throws Exception {
        home();
        Phone.choose("Kontakty");
        Phone.choose(nick);
        Phone.waitFor(() -> Phone.screen() instanceof ContactActionMenu);
        Phone.choose(item);
        return "ok";
    }

    /** Rozmowa with NICK: types TEXT in the message box and sends it. */
    static String send(String nick, String text) throws Exception {
        menu(nick, "Rozmowa");
        return compose(text);
    }

    /** In the chat just opened: types TEXT in the message box and sends it. */
    static String compose(String text) throws Exception {
        // Either screen is accepted: the chat screen appears first, but the composer may already
        // be on top of it.
        Phone.waitFor(() -> Phone.screen() == AppController.instance.chatScreen || Phone.shown() instanceof MessageComposer);
        // FIRE on the chat screen opens the composer; it is skipped when the composer is already
        // showing.
        if (!(Phone.shown() instanceof MessageComposer)) Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof MessageComposer);
        ((MessageComposer) Phone.shown()).setString(text);
        Phone.command("Wy\u015blij");
        return "ok";
    }

    /** The chat with NICK as shown, one line each. */
    static String chat(String nick) throws Exception {
        // chatPage is not accessible from here, so reflection reads it and Phone.lines turns the
        // message log into text.
        java.lang.reflect.Field f = NearbyUser.class.getDeclaredField("chatPage");
        f.setAccessible(true);
        return Phone.lines((MessageLog) f.get(user(nick)));
    }

    static String waitChat(String nick, String part) throws Exception {
        // An exception thrown while the user or the log does not exist yet counts as "not yet"
        // instead of ending the wait.
        await(() -> { try { return chat(nick).contains(part); } catch (Exception e) { return false; } });
        return chat(nick);
    }

    /**
     * Builds a one-line summary that the tests match with contains. For a connected user that is
     * neither favourite nor blocked, with one unread message, one recent chat, a badge of 1 and
     * last note 72, it begins "in unread=1/1 badge=1 tone=72".
     */
    static String state(String nick) {
        NearbyUser u = user(nick);
        AppController app = AppController.instance;
        return (u.isConnected() ? "in" : "out") + (u.isSelected() ? " fav" : "") + (u.isBlocked() ? " blocked" : "")
                + " unread=" + u.getCount() + "/" + app.recentChats.getCount() + " badge=" + app.lastPrimaryCount
                + " tone=" + javax.microedition.media.Manager.lastNote + " img=" + (u.getImage() != null);
    }

    static String clearTone() {
        // Resets the static last-note field so the next state string shows only a note played
        // after this call.
        javax.microedition.media.Manager.lastNote = 0;
        return "ok";
    }

    @Test
    public void t01_autoScanAtStartFindsThePhoneInRange() throws Exception {
        // Auto-scan must be on by default. The test then waits for the peer to be listed as
        // connected, and finally for the transport's timer field to be set.
        assertTrue(a.settings.isAutoScan());
        Phone.waitFor(() -> user("Bartek") != null && user("Bartek").isConnected());
        Phone.waitFor(() -> Phone.field(Phone.field(a.protocol, "transport"), "timer") != null);
    }

    @Test
    public void t02_manualScanShowsNoticeAndIcon() throws Exception {
        // All assertions run inside manualScan on B; A only checks that the call returned "ok".
        assertEquals("ok", b.call(BtTest.class, "manualScan"));
    }

    static String manualScan() throws Exception {
        home();
        // The page-0 icon is compared by reference, so the test needs a different icon object, not
        // different pixels.
        Object idle = AppController.instance.mainScreen.pages[0].icon;
        Phone.choose("Skanuj");
        Phone.waitFor(() -> scanning());
        Object busy = AppController.instance.mainScreen.pages[0].icon;
        assertTrue(busy != idle);
        Phone.waitFor(() -> Phone.shown() instanceof javax.microedition.lcdui.Alert);
        assertEquals("Szukam os\u00f3b w zasi\u0119gu...", ((javax.microedition.lcdui.Alert) Phone.shown()).getString());
        // The scan must end with the other phone listed as connected, and the wait goes through
        // await because it involves a Bluetooth exchange.
        await(() -> user("Ania") != null && user("Ania").isConnected() && !scanning());
        // The icon is compared with the busy one, not the idle one, so any change after the scan
        // ends passes.
        assertTrue(AppController.instance.mainScreen.pages[0].icon != busy);
        return "ok";
    }

    @Test
    public void t03_nearbyListShowsPresentFirstWithBadgeAndSound() throws Exception {
        // Adds a second entry beside the peer; the contact list must still select the peer first.
        a.userList.getOrCreate("abel", "Abel", false);
        home();
        Phone.choose("Kontakty");
        Phone.waitFor(() -> Phone.screen() == a.contactListForm);
        assertEquals("Bartek", ((NearbyUser) a.contactListForm.getSelectedItem()).getTitle());
        assertEquals(1, a.lastPrimaryCount);
        assertEquals(67, javax.microedition.media.Manager.lastNote);
    }

    @Test
    public void t04_profileShowsThePhotoFetchedOverBluetooth() throws Exception {
        // The photo is set on B before scanning, so this scan is what carries the new image to A.
        b.call(BtTest.class, "setPhoto", "stubs/photos/morze.jpg");
        scanFor("Bartek");
        NearbyUser u = user("Bartek");
        await(() -> u.getImage() != null);
        // The image version A holds must equal the version B reports, which shows that A has the
        // current photo and not an older one.
        assertEquals(b.call(BtTest.class, "imageVersion"), String.valueOf(u.getImgVer()));
        menu("Bartek", "Profil");
        Phone.waitFor(() -> Phone.screen() instanceof ProfileScreen);
        assertTrue(Phone.field(Phone.screen(), "photoLayer") != null);
    }

    /** A photo from a file, as ImagePreviewForm sets it. */
    static String setPhoto(String file) throws Exception {
        AppController app = AppController.instance;
        app.settings.setImageData(java.nio.file.Files.readAllBytes(new File(file).toPath()), "jpg");
        app.protocolClient.refreshRecords();
        return "ok";
    }

    static String imageVersion() {
        return String.valueOf(AppController.instance.settings.getImageVersion());
    }

    @Test
    public void t05_favouriteAddAndRemove() throws Exception {
        // Flags are polled rather than asserted at once, because each menu action takes effect
        // some time after it is chosen.
        menu("Bartek", "Do kontakt\u00f3w");
        Phone.waitFor(() -> user("Bartek").isSelected());
        home();
        menu("Bartek", "Usu\u0144 z kontakt\u00f3w");
        Phone.waitFor(() -> !user("Bartek").isSelected());
    }

    @Test
    public void t06_blockListAndUnblock() throws Exception {
        menu("Bartek", "Zablokuj");
        Phone.waitFor(() -> user("Bartek").isBlocked());
        home();
        Phone.choose("Blokowani");
        Phone.waitFor(() -> Phone.screen() instanceof ListPanel);
        ListPanel l = (ListPanel) Phone.screen();
        // The blocked list shows the peer's nick as the first text of its selected item.
        assertEquals("Bartek", l.getSelectedItem().getTexts()[0]);
        menu("Bartek", "Odblokuj");
        Phone.waitFor(() -> !user("Bartek").isBlocked());
    }

    @Test
    public void t07_chatMessageArrivesWithSoundUnreadAndDeliveryMark() throws Exception {
        // B's last note is cleared first, so tone=72 in B's state below can only come from this
        // message.
        b.call(BtTest.class, "clearTone");
        send("Bartek", "Cze\u015b\u0107 Bartek");
        Phone.waitFor(() -> Phone.screen() == a.chatScreen);
        // Runs on B, so the wait is for the message to arrive on B's side.
        b.call(BtTest.class, "waitChat", "Ania", "Cze\u015b\u0107 Bartek");
        assertTrue(b.call(BtTest.class, "state", "Ania").contains("unread=1/1 badge=1 tone=72"));
        // A's chat line gains the "  +" mark once the message is confirmed, and that line must be
        // the one carrying the text.
        assertTrue(waitChat("Bartek", "  +").contains("Cze\u015b\u0107 Bartek"));
    }

    @Test
    public void t08_previousMessageOpensTheLastTextAgain() throws Exception {
        // Continues from t07, so the previous message is the greeting sent there.
        menu("Bartek", "Poprzednia wiad.");
        Phone.waitFor(() -> Phone.shown() instanceof MessageComposer);
        assertEquals("Cze\u015b\u0107 Bartek", ((MessageComposer) Phone.shown()).getString());
        Phone.command("Anuluj");
    }

    @Test
    public void t09_conversationsListAndLeftKeyOpensNewestUnread() throws Exception {
        assertEquals("ok", b.call(BtTest.class, "conversations"));
    }

    static String conversations() throws Exception {
        AppController app = AppController.instance;
        home();
        Phone.choose("Rozmowy");
        Phone.waitFor(() -> Phone.screen() == app.conversationsMenu);
        // The first item in B's conversation list must be the chat with A, the only chat B
        // received.
        assertEquals(user("Ania"), ((ChatListItem) app.conversationsMenu.getSelectedItem()).conversation);
        home();
        // From the main menu, the left soft key opens the chat; reading it brings B's recent-chat
        // count to zero.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen() == app.chatScreen && app.recentChats.getCount() == 0);
        return "ok";
    }

    @Test
    public void t10_messageFromBlockedUserIsDropped() throws Exception {
        // B blocks A before A sends, so B should discard the message that follows.
        b.call(BtTest.class, "menu", "Ania", "Zablokuj");
        send("Bartek", "Jeste\u015b?");
        // Splitting on the mark gives three pieces when the log has two marks, so A has confirmed
        // this second message as well as the one from t07.
        await(() -> { try { return chat("Bartek").split("  \\+").length == 3; } catch (Exception e) { return false; } });
        assertTrue(b.call(BtTest.class, "state", "Ania").contains("blocked unread=0/0"));
        assertTrue(!b.call(BtTest.class, "chat", "Ania").contains("Jeste\u015b?"));
        // B unblocks A again, so the later tests start with no block between the phones.
        b.call(BtTest.class, "menu", "Ania", "Odblokuj");
    }

    @Test
    public void t11_restartBringsBackHistoryFavouritesAndBlocked() throws Exception {
        // The favourite and the block are both made on B right before the restart, so each one has
        // to survive in B's storage.
        b.call(BtTest.class, "menu", "Ania", "Do kontakt\u00f3w");
        b.call(BtTest.class, "blockNew", "abel", "Abel");
        b.stop();
        // The restart reuses B's directory and skips setup, because the saved profile is expected
        // to be present.
        b = PhoneProcess.start("B", home);
        String s = b.call(BtTest.class, "state", "Ania");
        assertTrue(s, s.contains("fav"));
        assertTrue(b.call(BtTest.class, "state", "Abel").contains("blocked"));
        assertTrue(b.call(BtTest.class, "chat", "Ania").contains("Cze\u015b\u0107 Bartek"));
    }

    static String blockNew(String uid, String nick) {
        // The entry is created and blocked without ever having been in range, which shows that a
        // block alone is saved.
        AppController.instance.userList.getOrCreate(uid, nick, false).block();
        return "ok";
    }

    @Test
    public void t12_changedNickDescriptionAndPhotoReachTheOtherSide() throws Exception {
        // The long description makes the profile screen wrap the text over several lines.
        String d = "Lubi\u0119 podr\u00f3\u017cowanie, fotografowanie, \u017ceglowanie, wspinaczk\u0119, gotowanie, ogrodnictwo,"
                + " malarstwo, \u0142y\u017cwiarstwo, narciarstwo, kolarstwo, p\u0142ywanie i koszyk\u00f3wk\u0119.";
        b.call(BtTest.class, "editProfile", "Bartosz", d);
        b.call(BtTest.class, "setPhoto", "stubs/photos/zachod.png");
        // A scan for the new nick only succeeds once A has received B's changed profile.
        scanFor("Bartosz");
        NearbyUser u = user("Bartosz");
        assertEquals(d, u.getDescription((byte) 0));
        String v = b.call(BtTest.class, "imageVersion");
        await(() -> String.valueOf(u.getImgVer()).equals(v));
        menu("Bartosz", "Profil"); // the whole description fits its row, wrapped as drawn
        Phone.waitFor(() -> Phone.screen() instanceof ProfileScreen);
        int w = ((ProfileScreen) Phone.screen()).getWidth();
        // The text column is the width minus four fifteenths, using integer division. On a screen
        // 240 pixels wide that is 240 − 16 × 4 = 176 pixels, and the description layer must be
        // taller than the text wrapped to that width.
        assertTrue(((ImageSprite) Phone.field(Phone.screen(), "descriptionLayer")).getHeight()
                > ImageResources.wrappedTextHeight(d, javax.microedition.lcdui.Font.getDefaultFont(), w - w / 15 * 4));
    }

    /** "M\u00f3j profil": new nick and description, saved. */
    static String editProfile(String nick, String description) throws Exception {
        home();
        Phone.choose("M\u00f3j profil");
        Phone.waitFor(() -> Phone.shown() instanceof ProfileForm);
        Phone.type("* Nick", nick);
        Phone.type("Opis:", description);
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.screen() instanceof MainMenu);
        return "ok";
    }

    @Test
    public void t12b_newLoginIsPublishedAtOnceAndReached() throws Exception {
        // The portal server is started on its own thread for this test only and is stopped in the
        // finally block.
        new Thread(() -> { try { portal.PortalServer.main(new String[0]); } catch (Exception e) { e.printStackTrace(); } }).start();
        try {
            home();
            // The account menu is opened directly instead of being reached through the menus.
            a.display.setScreen(new AccountMenu(a));
            Phone.waitFor(() -> Phone.screen() instanceof AccountMenu);
            Phone.choose("Za\u0142\u00f3\u017c konto");
            Phone.waitFor(() -> Phone.shown() instanceof AccountForm);
            Phone.type("Login", "ania");
            Phone.type("Has\u0142o", "tajne");
            Phone.type("Powt\u00f3rz has\u0142o", "tajne");
            Phone.command("Ustaw");
            // Creating the account makes the login "ania" A's device address, and that login is
            // the uid B sends to next.
            Phone.waitFor(() -> "ania".equals(a.settings.getDeviceAddress()));
            assertEquals("ok", b.call(BtTest.class, "sendTo", "ania", "Witaj Ania"));
            // A sees the message in its chat with B, whose nick is Bartosz since t12.
            waitChat("Bartosz", "Witaj Ania");
        } finally {
            portal.PortalServer.stop();
        }
    }

    /** Scans until user UID is in range, then its "Rozmowa" (by uid: the old address keeps the nick too) and TEXT sent. */
    static String sendTo(String uid, String text) throws Exception {
        AppController app = AppController.instance;
        home();
        Phone.choose("Skanuj");
        Phone.waitFor(() -> scanning());
        // The user is looked up by uid, not by nick, because the entry under the old address keeps
        // the same nick.
        await(() -> !scanning() && app.userList.findByUid(uid) != null && app.userList.findByUid(uid).isConnected());
        home();
        Phone.choose("Kontakty");
        Phone.waitFor(() -> Phone.screen() == app.contactListForm);
        // The contact menu is built for the uid's entry, as selecting it in the contact list would
        // do.
        app.display.setScreen(new ContactActionMenu(app, app.userList.findByUid(uid), (byte) 1)); // as ContactListForm does
        Phone.waitFor(() -> Phone.screen() instanceof ContactActionMenu);
        Phone.choose("Rozmowa");
        return compose(text);
    }

    @Test
    public void t12c_searchFilterShowsGoalsAndRefusesAReversedAgeRange() throws Exception {
        home();
        a.display.setScreen(new SearchFilterForm(a)); // as MainMenu does
        Phone.waitFor(() -> Phone.shown() instanceof SearchFilterForm);
        Form f = (Form) Phone.shown();
        Phone.key(Phone.FIRE); // "Kryteria wyszukiwania" checked
        // Ticking the criteria adds the extra fields, so the form grows past its single item.
        Phone.waitFor(() -> f.size() > 1);
        assertEquals("Cel kontaktu", f.get(f.size() - 1).getLabel());
        // An age range from 40 to 20 is reversed, so saving must raise an alert and leave the
        // stored lower bound at 0.
        Phone.type("* Wiek od ", "40");
        Phone.type("do", "20");
        Phone.command("Zapisz");
        Phone.waitFor(() -> Phone.shown() instanceof javax.microedition.lcdui.Alert);
        assertEquals(0, a.settings.searchFilter.getAgeFrom((byte) 1));
        home();
    }

    @Test
    public void t13_userOutOfRangeDropsOutAfterMissedScans() throws Exception {
        // B is stopped for good and b is cleared, so stopPhones does not stop it a second time.
        b.stop();
        b = null;
        // The first scan after B stops must still show the user as connected, meaning a single
        // missed scan is not enough; the next scan then waits for the drop.
        scanFor("Bartosz");
        scanFor("-Bartosz");
        // With B gone the badge count must fall back to zero.
        assertEquals(0, a.lastPrimaryCount);
    }
}
