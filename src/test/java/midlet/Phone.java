package midlet;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless device, with in-memory RMS and the
 * MIDlet classes on the test class path, and drives it by keys and commands as a user would.
 * One phone per JVM (MicroEmulator is static): surefire forks a JVM per test class.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static AppController start() throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Otoczenie\nMIDlet-Vendor: Otoczenie\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Otoczenie,,midlet.InspiroMIDlet\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nInspiro-HTTP-URL: /_export/connectToServer.php\n");
        w.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", System.getProperty("phone.rms", "memory"), "--appclassloader", "system", "midlet.InspiroMIDlet", "--propertiesjad", jad.getPath()});
        waitFor(new Check() { public boolean ok() { return AppController.instance != null && AppController.instance.mainScreen != null; } });
        return AppController.instance;
    }

    interface Check {
        boolean ok();
    }

    /** Waits up to 20 s for the check; fails the test otherwise. */
    static void waitFor(Check c) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (c.ok()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The lcdui screen shown now (a Form, TextBox, Alert or the DisplayCanvas). */
    static Displayable shown() {
        return display().getCurrent();
    }

    /** The canvas screen DisplayCanvas draws now. */
    static Object screen() {
        return AppController.instance.display.getScreen();
    }

    static void key(int code) throws InterruptedException {
        DisplayAccess d = display(); // the same one: a key may end the MIDlet
        d.keyPressed(code);
        d.keyReleased(code);
        Thread.sleep(50);
        fire(null, null); // after the key's events are handled
    }

    /** Fires the command on the phone's event thread, after the keys before it, as a soft key does; null: none. */
    static void fire(final Command c, final Displayable d) {
        final Throwable[] failed = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final DisplayAccess a = display();
        a.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    if (c != null) a.commandAction(c, d);
                } catch (Throwable t) {
                    failed[0] = t;
                }
                done.countDown();
            }
        });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        try {
            for (int i = 0; !done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
                if (MIDletBridge.getCurrentMIDlet() != midlet) return; // the program ended
                if (i == 200) throw new AssertionError("the phone does not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failed[0] instanceof RuntimeException) throw (RuntimeException) failed[0];
        if (failed[0] != null) throw new AssertionError(failed[0]);
    }

    /** Fires the command labelled so on the lcdui screen shown now. */
    static void command(String label) {
        command(shown(), label);
    }

    private static java.util.Vector commands(Displayable d) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (java.util.Vector) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types text into the form's text field labelled so. */
    static void type(String label, String text) {
        Form f = (Form) shown();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (it instanceof TextField && label.equals(it.getLabel())) {
                ((TextField) it).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Starts the MIDlet again in this JVM, on the same in-memory RMS, after it quit. */
    static AppController restart() throws Exception {
        final AppController old = AppController.instance;
        ((org.microemu.app.Common) (emulator != null ? emulator : MIDletBridge.getMicroEmulator())).initMIDlet(true);
        waitFor(new Check() { public boolean ok() { return AppController.instance != old && AppController.instance.mainScreen != null; } });
        return AppController.instance;
    }

    /** Closes the alert shown now with its default command. */
    static void dismiss() {
        fire(javax.microedition.lcdui.Alert.DISMISS_COMMAND, shown());
    }

    /** A field of the object, private ones too (for what a screen draws). */
    static Object field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static org.microemu.MicroEmulator emulator;

    /** From now on keeps each URL the MIDlet hands to platformRequest (the phone still gets it). */
    static java.util.Vector platformRequests() {
        final java.util.Vector urls = new java.util.Vector();
        emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) urls.addElement(a[0]);
                        try {
                            return m.invoke(emulator, a);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
        return urls;
    }

    /** Fires the command labelled so (null: the first one) on the given screen, shown or not (e.g. an alert a later screen covered). */
    static void command(Displayable d, String label) {
        java.util.Vector cs = commands(d);
        for (int i = 0; i < cs.size(); i++) {
            if (label == null || label.equals(((Command) cs.elementAt(i)).getLabel())) {
                fire((Command) cs.elementAt(i), d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Moves the focus down the form shown now to the item labelled so, or the text so without a label (its commands join the menu). */
    static void focus(String label) throws Exception {
        java.lang.reflect.Method hasFocus = Item.class.getDeclaredMethod("hasFocus");
        hasFocus.setAccessible(true);
        for (int n = 0; n < 50; n++) {
            Form f = (Form) shown();
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                String name = it.getLabel() == null && it instanceof javax.microedition.lcdui.StringItem
                    ? ((javax.microedition.lcdui.StringItem) it).getText() : it.getLabel();
                if (label.equals(name) && ((Boolean) hasFocus.invoke(it)).booleanValue()) return;
            }
            key(DOWN);
        }
        throw new AssertionError("cannot focus " + label);
    }

    /** Selects the item labelled so on the canvas menu shown now (any tab) by keys, as a user would. */
    static void choose(String label) throws InterruptedException {
        MenuList m = (MenuList) screen();
        for (int n = 0; n < m.pages.length; n++) {
            java.util.Vector items = m.pages[m.currentPage].items;
            for (int i = 0; i < items.size(); i++)
                if (label.equals(((TextLabel2) items.elementAt(i)).getTexts()[0])) {
                    while (m.getSelectedIndex() != i) key(DOWN);
                    key(FIRE);
                    return;
                }
            key(RIGHT);
        }
        throw new AssertionError("no item " + label + " on " + m);
    }

    /** Every line of every entry of a chat's text ring, oldest first. */
    static String lines(MessageLog log) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < log.entries.length; i++) {
            TextLabel t = log.entries[(log.writeIndex + i) % log.entries.length];
            if (t != null) for (String l : t.getLines()) b.append(l).append('\n');
        }
        return b.toString();
    }
}
