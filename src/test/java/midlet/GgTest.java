package midlet;

import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

public class GgTest {
    static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        serve(new Runnable() { public void run() { try { gg.GgServer.main(new String[] {"stubs/gg-accounts.properties"}); } catch (Exception e) { throw new RuntimeException(e); } } }, 8074);
        serve(new Runnable() { public void run() { try { portal.PortalServer.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); } } }, 1080);
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        com.intel.bluetooth.rmi.Server.start("8090");
        app = Phone.start();
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof ProfileForm; } });
        Phone.type("* Nick", "Ala");
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) Phone.shown();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof javax.microedition.lcdui.DateField) ((javax.microedition.lcdui.DateField) f.get(i)).setDate(new java.util.Date(500000000000L));
        Phone.command("Zapisz");
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen() instanceof AccountMenu; } });
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen() == app.mainScreen; } });
    }

    static void serve(Runnable r, final int port) throws Exception {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            try { new Socket("127.0.0.1", port).close(); return true; } catch (IOException e) { return false; } } });
    }

    /** Main menu, page "Gadu-Gadu", the item labelled so. */
    static void gg(String item) throws InterruptedException {
        while (!"Gadu-Gadu".equals(app.mainScreen.pages[app.mainScreen.currentPage].title)) Phone.key(Phone.RIGHT);
        Phone.choose(item);
    }

    static void waitState(final int base) throws InterruptedException {
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GGSession.baseState(app.ambientModule.connection.getState2()) == base; } });
    }

    @Test
    public void explore() throws Exception {
        java.lang.reflect.Field qf = AlertQueue.class.getDeclaredField("queue"); qf.setAccessible(true);
        java.util.Vector q = (java.util.Vector) qf.get(app.alertManager);
        for (int i = 0; i < q.size(); i++) { Object e = q.elementAt(i); java.lang.reflect.Field af = e.getClass().getDeclaredField("alert"); af.setAccessible(true); System.out.println("QUEUED " + ((javax.microedition.lcdui.Alert) af.get(e)).getString()); }
        System.out.println("before " + Phone.shown() + " / " + Phone.screen());
        gg("Status");
        Thread.sleep(1000);
        System.out.println("after " + Phone.shown() + " / " + Phone.screen()+" "+app.mainScreen.currentPage+" "+app.mainScreen.getSelectedItem().getTexts()[0]);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof javax.microedition.lcdui.Alert; } });
        System.out.println("ALERT " + ((javax.microedition.lcdui.Alert) Phone.shown()).getString());
        Phone.command("OK");
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof SettingsForm2; } });

        Phone.type("Numer Gadu-Gadu", "1001");
        Phone.type("Hasło", "ala123");
        Phone.command("Zapisz");
        Thread.sleep(1500);
        System.out.println("after save " + Phone.shown() + " / " + Phone.screen());
        gg("Status");
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen() instanceof StatusMenu; } });
        Phone.choose("Dostępny");
        waitState(2);
        System.out.println("connected " + Phone.screen());
        Peer b = new Peer(1002, "bartek1", 2, 1001);
        byte[] r = b.read(0x37);
        System.out.println("peer sees 1001 status " + b.le(r, 4));
        gg("Kontakty");
        System.out.println("contacts " + Phone.screen());
        b.close();
    }

    /** A second GG user speaking the packets itself. */
    static final class Peer {
        final Socket s;
        final DataInputStream in;
        final OutputStream out;

        Peer(int uin, String password, int status, int... notify) throws IOException {
            s = new Socket("127.0.0.1", 8074);
            s.setSoTimeout(20000);
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            ByteBuffer l = buf(105).putInt(uin).put((byte) 'p').put((byte) 'l').put((byte) 1)
                    .putInt(gg.GgServer.gg32(password, le(read(1), 0)));
            l.putInt(71, status).putInt(75, 0x140000).putInt(79, 0x404);
            send(0x31, l.array());
            read(0x35);
            ByteBuffer n = buf(5 * notify.length);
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

        /** Reads packets until one of this type; returns its body. */
        byte[] read(int type) throws IOException {
            while (true) {
                byte[] h = new byte[8];
                in.readFully(h);
                byte[] b = new byte[le(h, 4)];
                in.readFully(b);
                if (le(h, 0) == type) return b;
            }
        }

        void close() throws IOException {
            s.close();
        }
    }
}
