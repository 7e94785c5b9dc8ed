/*
 * Walks the start area on one phone in name order, the emulator's record stores kept across
 * restarts. Because of that order, c_profileFormChecks, declared near the end, runs third. Later
 * tests rely on earlier ones: a_ saves the profile, d_ and f_ change settings that h_ expects
 * after a restart, and l_ stores the device address that o_ reads back. urls receives the URLs the
 * app asks the platform to open, so tests that leave by a link check its last element. The helpers
 * wait for alerts and screens, and on timeout fail with what was shown instead.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start area on one phone, in order: a fresh install (no Bluetooth stack answers in the test
 * JVM), the main menu, Ustawienia, Aktualizacja, O programie, then restarts on the same RMS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static AppController app;
    static Vector urls;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.start();
        // Obtained once; tests that leave through a link read its last element.
        urls = Phone.platformRequests();
    }

    @Test
    public void a_freshInstallAsksForProfileThenAccount() throws Exception {
        // With no Bluetooth stack answering, the notice comes first; the page titles are checked
        // while it is shown.
        waitAlert("Bluetooth");
        String[] pages = {"Ustawienia", "Otoczenie", "Gadu-Gadu"};
        for (int i = 0; i < pages.length; i++) assertEquals(pages[i], app.mainScreen.pages[i].title);
        Phone.command("Dalej");
        waitShown(ProfileForm.class);
        Phone.command("Zapisz");
        waitAlert("Wypełnij wszystkie pola oznaczone gwiazdką");
        Phone.dismiss();
        waitShown(ProfileForm.class);
        Phone.type("* Nick", "Ala");
        Phone.command("Zapisz");
        // A nick alone is refused: the date field starts at today, which is not accepted as a
        // birth date.
        waitAlert("Nieprawidłowa data urodzenia!"); // the form starts at today's date
        Phone.dismiss();
        waitShown(ProfileForm.class);
        birthYear(1990);
        Phone.command("Zapisz");
        waitScreen(AccountMenu.class);
        assertEquals("Konto", Phone.field(Phone.screen(), "title"));
        assertFalse(app.settings.isFree());
        assertEquals("Ala", app.settings.getDisplayName());
        assertEquals(1990, app.settings.getBirthYear());
    }

    @Test
    public void b_mainMenuTabsAndBadge() throws Exception {
        // Tabs wrap: from Ustawienia, RIGHT goes 0 to 1 to 2 and back to 0, and LEFT from 0 goes
        // to 2.
        Phone.key(Phone.SOFT_RIGHT); // "Anuluj" on Konto
        waitScreen(MainMenu.class);
        String[] tabs = {"Otoczenie", "Gadu-Gadu", "Ustawienia"};
        for (int i = 0; i < tabs.length; i++) {
            Phone.key(Phone.RIGHT);
            waitTab(tabs[i]);
        }
        Phone.key(Phone.LEFT);
        waitTab("Gadu-Gadu");
        Phone.key(Phone.RIGHT);
        waitTab("Ustawienia");
        Object plain = app.mainScreen.pages[1].icon;
        ProfileRecord someone = new ProfileRecord();
        someone.uid = "0011";
        someone.nick = "Ola";
        someone.moduleFlags = 1;
        // One nearby profile with moduleFlags 1 gives a count of 1 and a new icon for the second
        // tab.
        app.onClientsAvailable(new ProfileRecord[] {someone});
        assertEquals(1, app.lastPrimaryCount);
        assertNotSame(plain, app.mainScreen.pages[1].icon); // the count drawn on the Otoczenie tab
    }

    @Test
    public void d_settingsSavedAndClockShown() throws Exception {
        pick("Ustawienia");
        waitShown(SettingsForm.class);
        // Turning both modules off is refused and both stay on; the second module's choice stays
        // on the form, so the accepted save has only the first module on.
        choose("Moduł Otoczenie", 1);
        choose("Moduł Gadu-Gadu", 1);
        Phone.command("Zapisz");
        waitAlert("Co najmniej jeden z modułów musi być aktywny!");
        Phone.dismiss();
        waitShown(SettingsForm.class);
        assertTrue(app.settings.isOtoczenieOn() && app.settings.isGgOn());
        choose("Moduł Otoczenie", 0);
        String[] no = {"Dźwięk nowej wiadomości", "Wibracje nowej wiadomości", "Dźwięk nowej osoby w zasięgu",
            "Wibracje nowej osoby w zasięgu"};
        for (int i = 0; i < no.length; i++) choose(no[i], 1);
        choose("Wielkość czcionki", 2);
        choose("Wysyłanie bez polskich znaków", 0);
        choose("Pokaż zegar", 0);
        choose("Status początkowy", 1);
        Phone.command("Zapisz");
        waitAlert("Niektóre zmiany będą widoczne dopiero po uruchomieniu ponownie");
        Phone.dismiss();
        waitScreen(MainMenu.class);
        AppSettings s = app.settings;
        assertFalse(s.isMessageSoundOn() || s.isMessageVibrateOn() || s.isPersonSoundOn() || s.isPersonVibrateOn() || s.isGgOn());
        assertTrue(s.isStripPolish() && s.isClockVisible() && s.isGgActive());
        assertEquals(Font.SIZE_LARGE, s.getFontSize());
        assertEquals(1, s.getStartStatus());
        // The clock updates on its own, so the soft-key bar's center text is polled until it
        // matches the formatted current time.
        Phone.waitFor(new Phone.Check() { // the clock in the soft-key bar
            public boolean ok() {
                Object keys = Phone.field(app.mainScreen, "overlay");
                return AppController.formatTimestamp(System.currentTimeMillis()).equals(Phone.field(keys, "centerText"));
            }
        });
    }

    @Test
    public void e_deleteChatArchives() throws Exception {
        // GGArchive exists only in the first round; the second round checks that deletion also
        // works with only Archive present.
        RecordStore.openRecordStore("GGArchive", true).closeRecordStore();
        pick("Ustawienia");
        waitShown(SettingsForm.class);
        for (int i = 0; i < 2; i++) { // the second time GGArchive is gone: only a new Otoczenie chat
            RecordStore.openRecordStore("Archive", true).closeRecordStore();
            Phone.focus("Usuń archiwa rozmów");
            Phone.key(Phone.FIRE); // the button's default command
            waitAlert("Archiwa rozmów usunięte!");
            String stores = java.util.Arrays.asList(RecordStore.listRecordStores()).toString();
            // No store name may contain "Archive", which covers both stores.
            assertFalse(stores, stores.indexOf("Archive") >= 0);
            Phone.dismiss();
            waitShown(SettingsForm.class);
        }
        Phone.command("Anuluj");
        waitScreen(MainMenu.class);
    }

    @Test
    public void f_updateScreenKeyCodes() throws Exception {
        pick("Aktualizacja");
        waitScreen(UpdateScreen.class);
        String[][] codes = {{"5667652#", "Konsola włączona!"}, {"7686237#", "SNumber: " + app.settings.buildDeviceId()},
            {"63685667652#", "Menu konsoli włączone!"}, {"254368225#", "ClientAcksTxtMsg włączone!"}};
        for (int i = 0; i < codes.length; i++) {
            // Each code is typed key by key on the update screen; each gives its own alert.
            for (int k = 0; k < codes[i][0].length(); k++) Phone.key(codes[i][0].charAt(k));
            waitAlert(codes[i][1]);
            Phone.dismiss();
            waitScreen(UpdateScreen.class);
        }
        // The console menu code and the acknowledgement code both stay set.
        assertTrue(app.settings.isConsoleMenuOn() && app.ggModule.settings.isMessageAcks());
        Phone.key(Phone.SOFT_RIGHT); // "Wróć"
        waitScreen(MainMenu.class);
    }

    @Test
    public void g_aboutAuthorsAndLink() throws Exception {
        pick("O programie");
        waitShown(AboutScreen.class);
        Phone.focus("Autorzy");
        Phone.key(Phone.FIRE); // "Autorzy", the button's default command
        waitScreen(AuthorsScreen.class);
        Phone.key(Phone.SOFT_RIGHT);
        waitShown(AboutScreen.class);
        Phone.focus("Opis działania Lumiko na:");
        Phone.key(Phone.FIRE); // "Idź do...", the link's default command
        // Leaving by the link ends the program, and the URL it asked for is checked.
        quits(); // the link goes to the phone, then the program ends
        assertEquals("http://lumiko.example/mobile/opis.php", urls.lastElement());
    }

    @Test
    public void h_restartKeepsSettingsAndOpensAccount() throws Exception {
        // Settings from d_ and f_ must survive the restart; with no account yet the account menu
        // comes up.
        app = Phone.restart();
        waitAlert("Bluetooth w telefonie nie jest obsługiwany"); // the notice without Gadu-Gadu
        Phone.dismiss();
        waitScreen(AccountMenu.class); // still no account
        AppSettings s = app.settings;
        assertFalse(s.isMessageSoundOn() || s.isMessageVibrateOn() || s.isPersonSoundOn() || s.isPersonVibrateOn() || s.isGgActive());
        assertTrue(s.isStripPolish() && s.isClockVisible() && s.isConsoleMenuOn());
        assertEquals(Font.SIZE_LARGE, s.getFontSize());
        assertEquals(1, s.getStartStatus());
        // Only two pages remain because d_ switched the second module off.
        assertEquals(2, app.mainScreen.pages.length); // Gadu-Gadu switched off
        app.showUnreadCount(1); // an unread chat, and no Gadu-Gadu status icon: the count beside its badge
        // countTextX above 0 means the unread count was placed on the bar.
        assertTrue(((Integer) Phone.field(Phone.field(app.mainScreen, "overlay"), "countTextX")).intValue() > 0);
        app.showUnreadCount(0);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return app.clockText != null; } });
        Phone.key(Phone.SOFT_RIGHT);
        waitScreen(MainMenu.class);
    }

    @Test
    public void i_consoleAndDebugMenu() throws Exception {
        // The console menu, turned on in f_, makes SOFT_LEFT open the debug menu.
        pick("Konsola");
        waitScreen(ConsoleScreen.class);
        Phone.key(Phone.SOFT_LEFT); // the console menu is on
        waitScreen(DebugMenu.class);
        pick("Memory status");
        waitScreen(ConsoleScreen.class);
        Phone.key(Phone.SOFT_RIGHT);
        waitScreen(MainMenu.class);
    }

    @Test
    public void j_minimizeNoticeOnce() throws Exception {
        pick("Minimalizuj");
        waitAlert("Niektóre telefony nie obsługują minimalizacji");
        // Clears the warning flag, so the second minimize shows no notice.
        Phone.command("Nie pokazuj więcej");
        Phone.waitFor(new Phone.Check() { public boolean ok() { return !(Phone.shown() instanceof Alert); } });
        assertFalse(app.settings.isMinimizeWarningOn());
        app.display.display.setCurrent(app.display); // the user brings the program back
        waitScreen(MainMenu.class);
        pick("Minimalizuj");
        // Checking that no alert appears needs a fixed wait instead of a poll.
        Thread.sleep(500);
        assertFalse(Phone.shown() instanceof Alert);
        app.display.display.setCurrent(app.display);
        waitScreen(MainMenu.class);
    }

    @Test
    public void k_updateOpensLoginPage() throws Exception {
        pick("Aktualizacja");
        waitScreen(UpdateScreen.class);
        Phone.key(Phone.SOFT_LEFT); // "Aktualizuj"
        waitAlert("Inspiro zostanie wyłączone. Kontynuować?");
        // Confirming ends the program after the login page is requested.
        Phone.command("Tak");
        quits();
        assertEquals("http://portal.example/mobile/zaloguj.php", urls.lastElement());
    }

    @Test
    public void l_withAccountStartsAtMainMenuAndExits() throws Exception {
        app = Phone.restart();
        waitAlert("Bluetooth");
        Phone.dismiss();
        waitScreen(AccountMenu.class);
        // Storing the device address counts as having an account, so the next start skips the
        // account menu.
        app.settings.setDeviceAddress("ala");
        Phone.key(Phone.SOFT_RIGHT);
        waitScreen(MainMenu.class);
        pick("Zakończ");
        quits();
        app = Phone.restart();
        waitAlert("Bluetooth");
        Phone.dismiss();
        waitScreen(MainMenu.class);
        // The wait shows the main menu stays and is not replaced by the account menu.
        Thread.sleep(500);
        assertTrue(Phone.screen() instanceof MainMenu);
        pick("Zakończ");
        quits();
    }

    @Test
    public void m_versionValidityAlertsAtStart() throws Exception {
        long day = 86400000L, now = System.currentTimeMillis();
        // First start VALID_DAYS - 5 days ago leaves 5 days, shown after the Bluetooth notice.
        firstStartOfVersion(now - (AppSettings.VALID_DAYS - 5) * day);
        app = Phone.restart();
        waitAlert("Bluetooth");
        Phone.dismiss();
        waitAlert("Ważność tej wersji Inspiro wygasa za 5 dni!");
        Phone.command("OK");
        waitScreen(MainMenu.class);
        pick("Zakończ");
        quits();
        // A first start 2 days in the future means the clock was set back; dismissing ends the
        // program.
        firstStartOfVersion(now + 2 * day); // the phone's clock set back
        app = Phone.restart();
        waitAlert("Data w telefonie źle ustawiona!");
        Phone.dismiss();
        quits();
        // One day past validity: the expiry alert comes before anything else, and Anuluj ends the
        // program.
        firstStartOfVersion(now - (AppSettings.VALID_DAYS + 1) * day);
        app = Phone.restart();
        waitAlert("Ważność tej wersji Inspiro wygasła!");
        Phone.command("Anuluj");
        quits();
    }

    /** Records 37 and 25 as the settings store keeps them: a newer version named by the portal. */
    static void firstStartOfVersion(long time) throws Exception {
        // Opened without creating it, so the store and records 25 and 37 must already exist from
        // earlier starts.
        RecordStore rs = RecordStore.openRecordStore("InspiroSettings", false);
        byte[] later = AppSettingsStore.encodeString("9.0");
        rs.setRecord(25, later, 0, later.length);
        byte[] first = AppSettingsStore.encodeLong(time);
        rs.setRecord(37, first, 0, first.length);
        rs.closeRecordStore();
    }

    @Test
    public void n_versionValidityRules() throws Exception {
        AppSettings s = app.settings;
        long now = System.currentTimeMillis(), day = 86400000L;
        // An empty and an old version string fail, 1.0.10 passes.
        s.versionString = "";
        assertFalse(s.isVersionCurrent());
        s.versionString = "1.0.0";
        assertFalse(s.isVersionCurrent());
        s.versionString = "1.0.10";
        assertTrue(s.isVersionCurrent());
        // Remaining days are whole days: with trialEnd now all VALID_DAYS remain, a day and a half
        // left reads as 1, and exactly VALID_DAYS elapsed gives 0.
        s.trialEnd = now;
        assertEquals(AppSettings.VALID_DAYS, s.getRemainingDays());
        s.trialEnd = now - (AppSettings.VALID_DAYS - 1) * day - day / 2;
        assertEquals(1, s.getRemainingDays());
        s.trialEnd = now - AppSettings.VALID_DAYS * day;
        assertEquals(0, s.getRemainingDays());
    }

    @Test
    public void o_settingsRecordsRoundTrip() throws Exception {
        AppSettings s = app.settings;
        s.setDisplayName("Żaneta");
        s.setDescription("Zażółć gęślą jaźń");
        s.setCity("Łódź");
        s.setPassword("hasło");
        s.setPhone("600100200");
        s.setHeight((short) 172);
        // setOption adds bit value 4 to an option 1 already set, hence 5 after reload.
        s.setOption((byte) 4, true);
        s.setAutoScan(false);
        s.setSyncAtStart(false);
        s.setImageData(new byte[] {1, 2, 3}, "png");
        // Existing comment aside, the device address "ala" comes from l_.
        AppSettings r = new AppSettings(app); // loads the store anew, as the next start does
        assertEquals("Żaneta", r.getDisplayName());
        assertEquals("Zażółć gęślą jaźń", r.getDescription());
        assertEquals("Łódź", r.getCity());
        assertEquals("hasło", r.getPassword());
        assertEquals(600100200L, r.getPhoneNumber());
        assertEquals(172, r.getHeight());
        assertEquals(5, r.getOptions());
        assertFalse(r.isAutoScan() || r.isSyncAtStart());
        assertEquals(s.getImageVersion(), r.getImageVersion());
        assertEquals("png", r.getImageFormat());
        assertEquals(3, r.getImageData().length);
        assertEquals("ala", r.getDeviceAddress());
    }

    @Test
    public void c_profileFormChecks() throws Exception {
        // 1949, 2008 and 2149 are refused, 1950 and 2007 kept, and 2060 is stored as 1960.
        int[] years = {1949, 2008, 2049 + 100, 1950, 2007, 2060};
        for (int i = 0; i < years.length; i++) {
            pick("Mój profil");
            waitShown(ProfileForm.class);
            birthYear(years[i]);
            if (i == 5) Phone.type("Nr telefonu", "500600700");
            Phone.command("Zapisz");
            // After a refusal the form is cancelled, so the year stays 1990 from a_.
            if (i < 3) {
                waitAlert("Nieprawidłowa data urodzenia!");
                Phone.dismiss();
                waitShown(ProfileForm.class);
                Phone.command("Anuluj");
            }
            waitScreen(MainMenu.class);
            // Years above 2049 lose 100: 2060 becomes 1960.
            assertEquals(i < 3 ? 1990 : years[i] > 2049 ? years[i] - 100 : years[i], app.settings.getBirthYear());
        }
        // Typed on the last round, with 2060.
        assertEquals(500600700L, app.settings.getPhoneNumber());
        pick("Mój profil");
        waitShown(ProfileForm.class);
        // An empty nick is refused and the stored one is kept.
        Phone.type("* Nick", "");
        Phone.command("Zapisz");
        waitAlert("Wypełnij wszystkie pola oznaczone gwiazdką");
        Phone.dismiss();
        waitShown(ProfileForm.class);
        Phone.command("Anuluj");
        waitScreen(MainMenu.class);
        assertEquals("Ala", app.settings.getDisplayName());
    }

    // helpers

    static void waitAlert(final String text) throws InterruptedException {
        // Matches any alert containing the text; on timeout reports what is shown and the alert
        // manager's queue.
        try {
            Phone.waitFor(new Phone.Check() {
                public boolean ok() { return Phone.shown() instanceof Alert && ((Alert) Phone.shown()).getString().indexOf(text) >= 0; }
            });
        } catch (AssertionError e) {
            Object d = Phone.shown();
            throw new AssertionError("no alert \"" + text + "\"; shown " + (d instanceof Alert ? ((Alert) d).getString() : d) + " queue " + Phone.field(app.alertManager, "queue"));
        }
    }

    static void waitShown(final Class c) throws InterruptedException {
        Phone.waitFor(new Phone.Check() { public boolean ok() { return c.isInstance(Phone.shown()); } });
    }

    static void waitScreen(final Class c) throws InterruptedException {
        try {
            // The screen only counts when the app's canvas itself is shown, not an alert above it.
            Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() == app.display && c.isInstance(Phone.screen()); } });
        } catch (AssertionError e) {
            Object d = Phone.shown();
            throw new AssertionError("not " + c + "; shown " + (d instanceof Alert ? ((Alert) d).getString() : d) + " " + Phone.screen());
        }
    }

    static void quits() throws InterruptedException {
        // The MIDlet is taken before waiting, since a restart replaces app.midlet.
        final Object midlet = app.midlet;
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
    }

    static void waitTab(final String title) throws InterruptedException {
        Phone.waitFor(new Phone.Check() { public boolean ok() { return title.equals(app.mainScreen.pages[app.mainScreen.currentPage].title); } });
    }

    /** Moves the cursor of the menu shown now to the item by keys and selects it. */
    static void pick(String label) throws InterruptedException {
        // Searches only the current page; an absent label runs past the end and throws.
        MenuList m = (MenuList) Phone.screen();
        Vector items = m.pages[m.currentPage].items;
        int at = 0;
        while (!label.equals(((TextLabel2) items.elementAt(at)).getTexts()[0])) at++;
        // Moves by the difference from the selected index: item 3 with 1 selected gives two DOWN
        // presses.
        for (int n = at - m.getSelectedIndex(); n != 0; n -= n > 0 ? 1 : -1) Phone.key(n > 0 ? Phone.DOWN : Phone.UP);
        Phone.key(Phone.FIRE);
    }

    static Item item(String label) {
        Form f = (Form) Phone.shown();
        // On a miss, every label and class on the form goes into the failure message.
        for (int i = 0; i < f.size(); i++) if (label.equals(f.get(i).getLabel())) return f.get(i);
        String all = "";
        for (int i = 0; i < f.size(); i++) all += "|" + f.get(i).getLabel() + "|" + f.get(i).getClass();
        throw new AssertionError("no item " + label + " in " + all);
    }

    /**
     * Selecting with true marks the chosen entry.
     */
    static void choose(String label, int index) {
        ((ChoiceGroup) item(label)).setSelectedIndex(index, true);
    }

    static void birthYear(int year) {
        Calendar c = Calendar.getInstance();
        // 5 May of the given year, at the current time of day.
        c.set(year, Calendar.MAY, 5);
        Form f = (Form) Phone.shown();
        int i = 0;
        while (!(f.get(i) instanceof DateField)) i++; // MicroEmulator's DateField drops its label
        ((DateField) f.get(i)).setDate(c.getTime());
    }
}
