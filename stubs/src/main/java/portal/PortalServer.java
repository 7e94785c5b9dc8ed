// Stand-in for the vento.example portal (ServerTask's binary POSTs: LOGON, REGISTER, PROFILE, CONTACTLIST, ADLIST)
// and, on the same listener, for the Gadu-Gadu hub (StatusRequest's GET ...appmsg... through "mobileproxy.gadu-gadu.pl:1080").
package portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Run: {@code java [-Dportal.port=1080] [-Dportal.state=<file>] [-Dportal.adlist=<properties>]
 * [-Dportal.xmppRegister="<command> %s %s"] [-Dhub.ggServer=127.0.0.1:8074] -cp stubs/target/classes portal.PortalServer}.
 * The ADLIST file: every key except {@code ad.*} is sent as a "key=value" property; {@code ad.<id>=<type> <image file>}
 * (type 0 banner, 1 popup; path relative to the file) is an ad handed out to every client.
 */
public final class PortalServer {
    static final Charset TEXT = Charset.forName("ISO-8859-2");

    private final Store store;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, Object[]> ads = new LinkedHashMap<>(); // id -> {Byte type, byte[] image}
    private final String xmppRegister = System.getProperty("portal.xmppRegister");
    private final String ggServer = System.getProperty("hub.ggServer", "127.0.0.1:8074");
    private static volatile PortalServer running;
    private static volatile ServerSocket listener;
    private static volatile Thread acceptor;

    private PortalServer(Store store, String adlist) throws IOException {
        this.store = store;
        if (adlist != null) {
            File f = new File(adlist).getAbsoluteFile();
            Properties p = new Properties();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
            for (String key : new java.util.TreeSet<>(p.stringPropertyNames())) {
                String value = p.getProperty(key);
                if (key.startsWith("ad.")) {
                    String[] tv = value.trim().split("\\s+", 2);
                    File img = new File(tv[1]);
                    if (!img.isAbsolute()) {
                        img = new File(f.getParentFile(), tv[1]);
                    }
                    ads.put(key.substring(3), new Object[] {Byte.valueOf(tv[0]), Files.readAllBytes(img.toPath())});
                } else {
                    properties.put(key, value);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("portal.port", 1080);
        PortalServer server = new PortalServer(Store.open(System.getProperty("portal.state")), System.getProperty("portal.adlist"));
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            running = server;
            listener = ss;
            acceptor = Thread.currentThread();
            System.out.println("portal: listening on 127.0.0.1:" + port);
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> server.serve(s)).start();
                } catch (IOException e) {
                    if (!ss.isClosed()) {
                        throw e;
                    }
                }
            }
        }
    }

    /** For a test that runs {@link #main} on a thread of its own: closes the listener and waits for main to return. */
    public static void stop() throws Exception {
        listener.close();
        acceptor.join(10000);
    }

    /** {shown, clicks} of one ad as summed over every client's uploads. */
    public static long[] adStats(String ad) {
        return running.store.stats(ad);
    }

    // ---- HTTP, as HttpRequest writes and parses it ----

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                head.write(c);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                    break;
                }
            }
            String[] lines = new String(head.toByteArray(), "windows-1250").split("\r\n");
            String[] request = lines[0].split(" ");
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(lines[i].substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[length];
            for (int off = 0; off < length; ) {
                int r = in.read(body, off, length - off);
                if (r < 0) {
                    throw new IOException("body cut short");
                }
                off += r;
            }
            OutputStream out = sock.getOutputStream();
            if (request.length < 3) {
                reply(out, "HTTP/1.1 400 Bad Request", "text/plain", new byte[0]);
            } else if (request[0].equals("GET") && request[1].contains("appmsg")) {
                // The hub: 3rd word = GG server host:port, a 4th word must follow (StatusRequest.fetchServerAddress).
                String host = ggServer.indexOf(':') < 0 ? ggServer : ggServer.substring(0, ggServer.indexOf(':'));
                reply(out, "HTTP/1.0 200 OK", "text/plain", ("0 0 " + ggServer + " " + host).getBytes(TEXT));
            } else if (request[0].equals("POST")) {
                byte[] answer = portal(body);
                System.out.println("portal: request type " + (body.length < 2 ? -1 : body[0] & 0xff) + ", " + body.length
                        + " bytes -> " + (answer == null ? "400" : answer.length + " bytes"));
                if (answer == null) {
                    reply(out, "HTTP/1.1 400 Bad Request", "text/plain", new byte[0]);
                } else {
                    reply(out, "HTTP/1.1 200 OK", "application/octet-stream", answer);
                }
            } else {
                reply(out, "HTTP/1.1 404 Not Found", "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            System.err.println("portal: " + e);
        }
    }

    private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        // "Name: value" with one space, as HttpRequest cuts the key at the first space.
        String head = status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- the portal's actions, dispatched on the body's first i16 ----

    private byte[] portal(byte[] body) {
        try {
            return action(new In(body));
        } catch (Exception e) {
            System.err.println("portal: bad request body: " + e);
            return null;
        }
    }

    private byte[] action(In in) throws Exception {
        int type = in.i16();
        switch (type) {
            case 7: return logon(in);
            case 8: return register(in);
            case 3: return profile(in);
            case 0: return contactList(in);
            case 11: return adList(in);
            default:
                System.err.println("portal: unknown request type " + type);
                return null;
        }
    }

    /** {@code i16 2, i16 code[, sz msg]}: 0 OK, 1 bad user/password, 3 the server's own text. */
    private static byte[] status(int code, String msg) {
        Out o = new Out().i16(2).i16(code);
        return msg == null ? o.bytes() : o.sz(msg).bytes();
    }

    private byte[] logon(In in) {
        String login = in.sz(), pwHash = in.sz();
        in.sz(); // appVersion
        return status(store.check(login, pwHash) == null ? 1 : 0, null);
    }

    private byte[] register(In in) throws Exception {
        String login = in.sz(), password = in.sz();
        in.sz(); // appVersion
        String email = in.sz();
        if (!login.matches("[A-Za-z0-9._-]{1,30}")) {
            return status(3, "Login może zawierać tylko litery bez polskich znaków, cyfry oraz znaki . _ -");
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(TEXT));
        if (!store.create(login, hex(md5), email)) {
            return status(3, "Login " + login + " jest już zajęty");
        }
        createXmppAccount(login, md5);
        return status(0, null);
    }

    /** The XMPP password is what XmppConnection.setPassword makes of the same portal password: hex(MD5 ^ 0x9a). */
    private void createXmppAccount(String login, byte[] md5) {
        if (xmppRegister == null) {
            return;
        }
        byte[] x = md5.clone();
        for (int i = 0; i < x.length; i++) {
            x[i] ^= (byte) 0x9a;
        }
        String[] values = {login, hex(x)};
        List<String> cmd = new ArrayList<>();
        int k = 0;
        for (String token : xmppRegister.trim().split("\\s+")) {
            int at;
            while (k < values.length && (at = token.indexOf("%s")) >= 0) {
                token = token.substring(0, at) + values[k++] + token.substring(at + 2);
            }
            cmd.add(token);
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                System.err.println("portal: XMPP account for " + login + " failed: " + cmd.get(0));
            }
        } catch (Exception e) {
            System.err.println("portal: XMPP account for " + login + " failed: " + e);
        }
    }

    /** PROFILE ("Pobierz"): {@code sz login, sz pwHash, sz appVersion, u8 flags, stats}. */
    private byte[] profile(In in) {
        String login = in.sz(), pwHash = in.sz();
        in.sz();
        int flags = in.u8();
        List<Object[]> stats = in.stats();
        Store.Account a = store.check(login, pwHash);
        if (a == null) {
            return status(1, null);
        }
        store.addStats(stats);
        synchronized (store) {
            Store.Profile p = a.profile;
            Out o = new Out().i16(1).u8(p.day).u8(p.month).i16(p.year).i16(p.height).sz(p.phone).raw(p.bytes)
                    .sz(p.nick).sz(p.description).sz(p.interests).i32(p.photoVersion).sz(p.photoExt);
            byte[] photo = (flags & 0x04) != 0 ? p.photo : new byte[0];
            o.i32(photo.length).raw(photo);
            List<Store.Favourite> users = (flags & 0x02) != 0 ? a.favourites : new ArrayList<Store.Favourite>();
            o.i32(users.size());
            for (Store.Favourite f : users) {
                user(o, f);
            }
            return o.bytes();
        }
    }

    /** A UserProfileSrv: the account's own profile if the uid has one, else what the favourite entry holds. */
    private void user(Out o, Store.Favourite f) {
        Store.Account a = store.find(f.uid);
        if (a == null) {
            o.sz(f.uid).u8(0).u8(0).i16(0).i16(0).sz(f.phone).u8(0).u8(0).u8(0).u8(0).u8(f.groupFlags).u8(0)
                    .sz(f.name).sz(f.name).sz("").sz("").i32(0).sz("").i32(0);
            return;
        }
        Store.Profile p = a.profile;
        String name = f.name == null || f.name.isEmpty() ? p.nick : f.name;
        o.sz(a.login).u8(p.day).u8(p.month).i16(p.year).i16(p.height).sz(p.phone)
                .u8(p.bytes[0]).u8(p.bytes[1]).u8(p.bytes[2]).u8(p.bytes[3]).u8(f.groupFlags).u8(p.bytes[5])
                .sz(p.nick).sz(name).sz(p.description).sz(p.interests)
                .i32(p.photoVersion).sz(p.photoExt).i32(p.photo.length).raw(p.photo);
    }

    /** CONTACTLIST ("Wyślij", and silently after REGISTER): the profile, photo and favourites, as the flags say. */
    private byte[] contactList(In in) {
        String login = in.sz(), pwHash = in.sz();
        in.sz();
        int flags = in.u8();
        Store.Profile p = new Store.Profile();
        p.day = (byte) in.u8();
        p.month = (byte) in.u8();
        p.year = (short) in.i16();
        p.height = (short) in.i16();
        p.phone = in.sz();
        p.bytes = in.raw(6);
        p.nick = in.sz();
        p.description = in.sz();
        p.interests = in.sz();
        p.photoVersion = in.i32();
        p.photoExt = in.sz();
        p.photo = in.raw(in.i32());
        List<Object[]> stats = in.stats();
        List<Store.Favourite> favourites = in.favourites();
        Store.Account a = store.check(login, pwHash);
        if (a == null) {
            return status(1, null);
        }
        store.addStats(stats);
        synchronized (store) {
            Store.Profile old = a.profile;
            if ((flags & 0x01) == 0) { // profile fields not sent for keeping
                p.day = old.day; p.month = old.month; p.year = old.year; p.height = old.height; p.phone = old.phone;
                p.bytes = old.bytes; p.nick = old.nick; p.description = old.description; p.interests = old.interests;
            }
            if ((flags & 0x04) == 0) { // no photo in this upload
                p.photoVersion = old.photoVersion; p.photoExt = old.photoExt; p.photo = old.photo;
            }
            a.profile = p;
            if ((flags & 0x02) != 0) {
                a.favourites = favourites;
            }
            store.save();
        }
        return status(0, null);
    }

    /** ADLIST: {@code i16 10, i16 0} + PacketTable (properties, ads, users); anonymous (empty or ':' login) allowed. */
    private byte[] adList(In in) {
        String login = in.sz(), pwHash = in.sz();
        in.sz();
        in.i32(); // adVersion
        in.i32(); // adCount
        List<Object[]> stats = in.stats();
        boolean withContacts = (in.u8() & 0x01) != 0;
        List<Store.Favourite> addresses = in.favourites();
        Store.Account a = null;
        // ":<Bluetooth address>" is the placeholder of a phone without an account (AppSettings.isEmptyAddress)
        if (!login.isEmpty() && !login.startsWith(":") && (a = store.check(login, pwHash)) == null) {
            return status(1, null);
        }
        store.addStats(stats);
        Out o = new Out().i16(10).i16(0).i32(properties.size());
        for (Map.Entry<String, String> e : properties.entrySet()) {
            o.sz(e.getKey() + "=" + e.getValue());
        }
        List<String> gone = new ArrayList<>();
        for (Object[] s : stats) {
            if (!ads.containsKey(s[0])) {
                gone.add((String) s[0]);
            }
        }
        o.i32(ads.size() + gone.size());
        for (Map.Entry<String, Object[]> e : ads.entrySet()) {
            byte[] img = (byte[]) e.getValue()[1];
            o.sz(e.getKey()).u8(0).u8((Byte) e.getValue()[0]).i32(img.length).raw(img);
        }
        for (String id : gone) {
            o.sz(id).u8(1).u8(0).i32(0);
        }
        List<Store.Favourite> users = new ArrayList<>();
        if (a != null && withContacts) {
            for (Store.Favourite f : addresses) {
                if (store.find(f.uid) != null) {
                    users.add(f);
                }
            }
        }
        o.i32(users.size());
        synchronized (store) {
            for (Store.Favourite f : users) {
                user(o, f);
            }
        }
        return o.bytes();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Little-endian reader of the client's packets; sz = ISO-8859-2 + 0. */
    static final class In {
        private final byte[] b;
        private int pos;

        In(byte[] b) { this.b = b; }

        int u8() { return b[pos++] & 0xff; }
        int i16() { int v = (short) ((b[pos] & 0xff) | (b[pos + 1] << 8)); pos += 2; return v; }
        int i32() { int v = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | b[pos + 3] << 24; pos += 4; return v; }
        byte[] raw(int n) {
            if (n < 0 || pos + n > b.length) {
                throw new IllegalArgumentException("bad length " + n);
            }
            byte[] r = java.util.Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return r;
        }
        String sz() {
            int end = pos;
            while (end < b.length && b[end] != 0) {
                end++;
            }
            String s = new String(b, pos, end - pos, TEXT);
            pos = end + 1;
            return s;
        }
        /** AdManager.serialize: {@code i32 n, n×(sz name, i32 shown, i32 clicks)}. */
        List<Object[]> stats() {
            List<Object[]> l = new ArrayList<>();
            for (int n = i32(); n > 0; n--) {
                l.add(new Object[] {sz(), i32(), i32()});
            }
            return l;
        }
        /** UserStore.collectAddresses (toRecordBytes): {@code i32 n, n×(sz uid, sz phone, u8 groupFlags, sz name)}. */
        List<Store.Favourite> favourites() {
            List<Store.Favourite> l = new ArrayList<>();
            for (int n = i32(); n > 0; n--) {
                Store.Favourite f = new Store.Favourite();
                f.uid = sz();
                f.phone = sz();
                f.groupFlags = (byte) u8();
                f.name = sz();
                l.add(f);
            }
            return l;
        }
    }

    /** Little-endian writer of the replies. */
    static final class Out {
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Out u8(int v) { o.write(v); return this; }
        Out i16(int v) { o.write(v); o.write(v >> 8); return this; }
        Out i32(int v) { i16(v); return i16(v >> 16); }
        Out raw(byte[] b) { o.write(b, 0, b.length); return this; }
        Out sz(String s) { raw(s.getBytes(TEXT)); return u8(0); }
        byte[] bytes() { return o.toByteArray(); }
    }
}
