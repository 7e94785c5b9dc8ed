/* Stand-in: the Gadu-Gadu 8.0 server (binary GG protocol, little-endian) that GGSession talks to.
   Accounts, public-directory data and server-side user lists come from a file; sessions, statuses and queued messages live in memory. */
package gg;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Accounts come only from the properties file and live in memory for this run; nothing is
 * registered, saved or sent to any real Gadu-Gadu directory.
 */
public final class GgServer {
    static final Charset CP1250 = Charset.forName("windows-1250");

    static final class Account {
        int uin;
        String password, firstname = "", nickname = "", birthyear = "", city = "";
        final List<Object[]> list = new ArrayList<>(); // {Integer uin, String display}
    }

    private final Map<Integer, Account> accounts = new TreeMap<>();
    private final Map<Integer, Session> online = new HashMap<>();
    private final Map<Integer, List<byte[]>> queued = new HashMap<>(); // RECV_MSG bodies for offline accounts

    /** Usage: GgServer <accounts.properties> [port, default 8074]; listens on 127.0.0.1. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: gg.GgServer <accounts.properties> [port]");
            System.exit(2);
        }
        GgServer server = new GgServer();
        server.load(new File(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8074;
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + port + ", accounts " + server.accounts.keySet());
        while (true) {
            Socket s = ss.accept();
            new Thread(server.new Session(s), "gg-" + s.getPort()).start();
        }
    }

    /** Keys: <uin>.password (makes the account), <uin>.firstname/.nickname/.birthyear/.city, <uin>.list = "uin name, uin name". */
    private void load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String key : p.stringPropertyNames()) {
            if (!key.endsWith(".password")) continue;
            String id = key.substring(0, key.length() - 9);
            Account a = new Account();
            a.uin = Integer.parseInt(id);
            a.password = p.getProperty(key);
            a.firstname = p.getProperty(id + ".firstname", "");
            a.nickname = p.getProperty(id + ".nickname", "");
            a.birthyear = p.getProperty(id + ".birthyear", "");
            a.city = p.getProperty(id + ".city", "");
            for (String e : p.getProperty(id + ".list", "").split(",")) {
                e = e.trim();
                if (e.isEmpty()) continue;
                int sp = e.indexOf(' ');
                String num = sp < 0 ? e : e.substring(0, sp);
                String name = sp < 0 ? num : e.substring(sp + 1).trim();
                a.list.add(new Object[] {Integer.valueOf(num), name});
            }
            accounts.put(a.uin, a);
        }
    }

    /** GG32 login hash over the password's bytes in the default charset, as the MIDlet's StringHasher takes them. */
    public static int gg32(String password, int seed) {
        int x = 0, y = seed;
        for (byte c : password.getBytes()) {
            x = (x & 0xffffff00) | c;
            y ^= x; y += x;
            x <<= 8; y ^= x;
            x <<= 8; y -= x;
            x <<= 8; y ^= x;
            y = Integer.rotateLeft(y, y & 31);
        }
        return y;
    }

    static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    static void log(String s) {
        System.out.println("[gg] " + s);
    }

    /** Little-endian body builder. */
    static final class Out extends ByteArrayOutputStream {
        Out i32(int v) { write(v); write(v >> 8); write(v >> 16); write(v >> 24); return this; }
        Out i16(int v) { write(v); write(v >> 8); return this; }
        Out u8(int v) { write(v); return this; }
        Out raw(byte[] b) { write(b, 0, b.length); return this; }
        Out sz(String s, Charset cs) { return raw(s.getBytes(cs)).u8(0); }
    }

    static boolean offlineCode(int status) {
        int s = status & 0xff;
        return s == 1 || s == 21;
    }

    /** One STATUS80 / NOTIFY_REPLY80 entry describing u as watcher w may see it (invisible or friends-only-not-a-friend shows as 1). */
    static byte[] entry(int uin, Session u, int watcher) {
        int s = u == null ? 1 : u.status & 0xff;
        boolean hidden = u == null || s == 20 || s == 22 || ((u.status & 0x8000) != 0 && !u.notify.contains(watcher));
        byte[] d = hidden ? new byte[0] : u.descr.getBytes(StandardCharsets.UTF_8);
        return new Out().i32(uin).i32(hidden ? 1 : s).i32(hidden ? 0 : u.features).i32(0).i16(0).u8(0).u8(0)
                .i32(hidden ? 0 : u.flags).i32(d.length).raw(d).toByteArray();
    }

    /** Sends u's current status (or "not available" if u is null = gone) to every logged-in user watching uin. */
    void announce(int uin, Session u) {
        for (Session w : online.values()) {
            if (w != u && w.notify.contains(uin)) w.send(0x36, entry(uin, u, w.acct.uin));
        }
    }

    final class Session implements Runnable {
        final Socket sock;
        OutputStream out;
        final int seed = new Random().nextInt();
        Account acct;
        int status = 1, flags, features;
        String descr = "";
        final Set<Integer> notify = new LinkedHashSet<>();

        Session(Socket sock) { this.sock = sock; }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                out = sock.getOutputStream();
                send(0x01, new Out().i32(seed).toByteArray());
                byte[] hdr = new byte[8];
                while (true) {
                    in.readFully(hdr);
                    int type = le(hdr, 0), len = le(hdr, 4);
                    if (len < 0 || len > 1 << 20) break;
                    byte[] body = new byte[len];
                    in.readFully(body);
                    synchronized (GgServer.this) {
                        if (!handle(type, body)) break;
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
                synchronized (GgServer.this) {
                    if (acct != null && online.get(acct.uin) == this) {
                        online.remove(acct.uin);
                        log(acct.uin + " disconnected");
                        if (!offlineCode(status)) announce(acct.uin, null);
                    }
                }
            }
        }

        void send(int type, byte[] body) {
            byte[] pkt = new Out().i32(type).i32(body.length).raw(body).toByteArray();
            try {
                synchronized (this) { out.write(pkt); out.flush(); }
            } catch (IOException | NullPointerException e) {
                close();
            }
        }

        String statusText() {
            return (status & 0xff) + ((status & 0x8000) != 0 ? " friends-only" : "");
        }

        void close() {
            try { sock.close(); } catch (IOException e) { /* closed */ }
        }

        /** Returns false to drop the connection. */
        boolean handle(int type, byte[] b) {
            if (acct == null) {
                if (type != 0x31) return true;
                return login(b);
            }
            switch (type) {
                case 0x0f: case 0x10: // notify list part / last part
                    for (int o = 0; o + 5 <= b.length; o += 5) notify.add(le(b, o));
                    if (type == 0x10) listDone();
                    return true;
                case 0x12: // empty notify list
                    listDone();
                    return true;
                case 0x0d: { // ADD_NOTIFY
                    int uin = le(b, 0);
                    notify.add(uin);
                    Session u = online.get(uin);
                    if (u != null) send(0x36, entry(uin, u, acct.uin));
                    if ((status & 0x8000) != 0) announce(acct.uin, this);
                    return true;
                }
                case 0x0e: // REMOVE_NOTIFY
                    notify.remove(le(b, 0));
                    if ((status & 0x8000) != 0) announce(acct.uin, this);
                    return true;
                case 0x08: // PING
                    send(0x07, new byte[0]);
                    return true;
                case 0x38: { // NEW_STATUS80
                    status = le(b, 0);
                    flags = le(b, 4);
                    descr = new String(b, 12, Math.min(le(b, 8), b.length - 12), StandardCharsets.UTF_8);
                    log(acct.uin + " status " + statusText() + " \"" + descr + "\"");
                    announce(acct.uin, this);
                    return true;
                }
                case 0x0b: { // SEND_MSG
                    int rcpt = le(b, 0), seq = le(b, 4), cls = le(b, 8);
                    int end = 12;
                    while (end < b.length && b[end] != 0) end++;
                    byte[] text = Arrays.copyOfRange(b, 12, end);
                    byte[] msg = new Out().i32(acct.uin).i32(seq).i32((int) (System.currentTimeMillis() / 1000)).i32(cls)
                            .raw(text).u8(0).toByteArray();
                    int ack;
                    Session r = online.get(rcpt);
                    if (r != null) {
                        r.send(0x0a, msg);
                        ack = 2; // delivered
                    } else if (accounts.containsKey(rcpt)) {
                        queued.computeIfAbsent(rcpt, k -> new ArrayList<>()).add(msg);
                        ack = 3; // queued until the recipient logs in
                    } else {
                        ack = 0; // no such number
                    }
                    log(acct.uin + " -> " + rcpt + " seq " + seq + " ack " + ack + ": " + new String(text, CP1250));
                    if ((cls & 0x20) == 0) send(0x05, new Out().i32(ack).i32(rcpt).i32(seq).toByteArray());
                    return true;
                }
                case 0x46: // RECV_MSG_ACK {seq}
                    return true;
                // The real public directory searches by several fields such as name or city. This
                // stub looks up only an exact fmnumber, so any other search gets an empty reply.
                case 0x14: { // PUBDIR50 request {u8 3, u32 seq, key\0value\0...}
                    int seq = le(b, 1);
                    String wanted = null;
                    for (int o = 5; o < b.length; ) {
                        int k = o;
                        while (k < b.length && b[k] != 0) k++;
                        int v = k + 1, ve = v;
                        while (ve < b.length && b[ve] != 0) ve++;
                        if (k == o || v > b.length) break;
                        String key = new String(b, o, k - o, CP1250);
                        if (key.equalsIgnoreCase("fmnumber")) wanted = new String(b, v, ve - v, CP1250).trim();
                        o = ve + 1;
                    }
                    Out r = new Out().u8(5).i32(seq);
                    Account a = null;
                    try { a = wanted == null ? null : accounts.get(Integer.valueOf(wanted)); } catch (NumberFormatException e) { /* none */ }
                    if (a != null) {
                        r.sz("FmNumber", CP1250).sz(String.valueOf(a.uin), CP1250).sz("firstname", CP1250).sz(a.firstname, CP1250)
                         .sz("nickname", CP1250).sz(a.nickname, CP1250).sz("birthyear", CP1250).sz(a.birthyear, CP1250)
                         .sz("city", CP1250).sz(a.city, CP1250);
                    }
                    log(acct.uin + " pubdir " + wanted + (a == null ? ": not found" : ""));
                    send(0x0e, r.toByteArray());
                    return true;
                }
                // Only the get request (2) is answered. The protocol's put requests (0 and 1) for
                // storing a list on the server are read and dropped here, with no reply and no
                // change to the list.
                case 0x16: { // USERLIST_REQUEST, {u8 2} = get
                    if (b.length < 1 || b[0] != 2) return true;
                    Out r = new Out().u8(6);
                    for (Object[] c : acct.list) r.raw((";;;" + c[1] + ";;;" + c[0] + ";\r\n").getBytes(CP1250));
                    log(acct.uin + " userlist: " + acct.list.size() + " entries");
                    send(0x10, r.toByteArray());
                    return true;
                }
                default:
                    // Any packet type not handled above is only logged, and the connection stays
                    // open.
                    log(acct.uin + " unhandled packet 0x" + Integer.toHexString(type));
                    return true;
            }
        }

        private boolean login(byte[] b) {
            int uin = le(b, 0);
            Account a = accounts.get(uin);
            // Only login hash type 1 (GG32) is accepted. GG 8.0 also defines type 2 (SHA-1), which
            // this stub answers with the login-failed packet and a dropped connection, unlike the
            // real server.
            if (b.length < 101 || a == null || b[6] != 1 || le(b, 7) != gg32(a.password, seed)) {
                log(uin + " login failed");
                send(0x09, new byte[0]);
                return false;
            }
            status = le(b, 71);
            flags = le(b, 75);
            features = le(b, 79);
            int o = 101 + le(b, 97);
            descr = o + 4 <= b.length ? new String(b, o + 4, Math.min(le(b, o), b.length - o - 4), StandardCharsets.UTF_8) : "";
            Session old = online.put(uin, this);
            if (old != null) { // the same number logged in again: the older session is told to go
                old.send(0x0b, new byte[0]);
                old.close();
            }
            acct = a;
            log(uin + " logged in, status " + statusText() + " \"" + descr + "\"");
            send(0x35, new Out().i32(1).toByteArray());
            announce(uin, this);
            return true;
        }

        /** After the whole notify list: who of it is online, then messages queued while offline. */
        private void listDone() {
            Out r = new Out();
            for (int uin : notify) {
                Session u = online.get(uin);
                if (u != null && u != this) {
                    byte[] e = entry(uin, u, acct.uin);
                    if (le(e, 4) != 1) r.raw(e);
                }
            }
            if (r.size() > 0) send(0x37, r.toByteArray());
            if ((status & 0x8000) != 0) announce(acct.uin, this);
            List<byte[]> q = queued.remove(acct.uin);
            if (q != null) for (byte[] m : q) send(0x0a, m);
        }
    }
}
