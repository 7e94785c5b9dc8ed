/* Stand-in for the OpenX-style ad server (openx.adveraction.pl) that AdLoader/AdLoadTask fetch from:
 * zone table, ads, their images and the view log, reached as the emulator JVM's HTTP proxy. */
package ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: {@code java -cp stubs/target/classes ads.AdServer <port> [<data dir, default stubs/ads>]}.
 * The data dir holds ads.txt (api code, zones, ads) and the ad images. Requests arrive with
 * absolute URLs (the emulator's http.proxyHost); dispatch is on the path only.
 */
public final class AdServer {
    static final String HOST = "http://openx.adveraction.pl";
    static final String ZONES = "/www/delivery/Mobile/index.php";
    static final String AD = "/www/delivery/Mobile/ad.php";
    static final String LOG = "/www/delivery/Mobile/lg.php";
    static final String IMAGES = "/www/images/";

    static final class Ad {
        int id;
        String zone, image, click, call, sms, smsText, text;
        int views;
    }

    /** One phone, told apart by its OAID cookie: the next ad per zone and its views. */
    static final class Visitor {
        final Map<String, Integer> next = new HashMap<>();
        final Map<Integer, Integer> views = new HashMap<>();
    }

    final Path dir;
    String apiCode;
    final Map<String, String> zones = new LinkedHashMap<>(); // zone id -> n
    final List<Ad> ads = new ArrayList<>();
    final Map<String, Visitor> visitors = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    AdServer(Path dir) throws IOException {
        this.dir = dir;
        Ad ad = null;
        for (String line : Files.readAllLines(dir.resolve("ads.txt"), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.startsWith("#")) continue;
            if (t.isEmpty()) { ad = null; continue; }
            String[] w = t.split("\\s+");
            if (w[0].equals("apicode")) apiCode = w[1];
            else if (w[0].equals("zone")) zones.put(w[1], w[2]);
            else if (w[0].equals("ad")) {
                ad = new Ad();
                ad.id = ads.size() + 1;
                ad.zone = w[1];
                ad.image = w[2];
                ads.add(ad);
            } else if (ad != null && t.indexOf(':') > 0) {
                String key = t.substring(0, t.indexOf(':')), value = t.substring(t.indexOf(':') + 1).trim();
                if (key.equals("click")) ad.click = value;
                else if (key.equals("call")) ad.call = value;
                else if (key.equals("sms")) ad.sms = value;
                else if (key.equals("smsText")) ad.smsText = value;
                else if (key.equals("text")) ad.text = value;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AdServer server = new AdServer(Paths.get(args.length > 1 ? args[1] : "stubs/ads"));
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("ad server on 127.0.0.1:" + port + ", " + server.zones.size() + " zones, "
                + server.ads.size() + " ads");
        while (true) {
            Socket s = listener.accept();
            new Thread(() -> server.serve(s)).start();
        }
    }

    static final class Reply {
        int code = 200;
        String reason = "OK";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Reply status(int code, String reason) { this.code = code; this.reason = reason; return this; }
    }

    void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            // Only the header lines up to the blank line are read here. A request body is never
            // read, while an HTTP server reads a body of Content-Length bytes.
            for (String h; !(h = readLine(in)).isEmpty(); )
                if (h.indexOf(':') > 0)
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            URI uri = URI.create(request[1]);
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null)
                for (String p : uri.getRawQuery().split("&"))
                    if (p.indexOf('=') > 0)
                        query.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
            Reply reply;
            synchronized (this) {
                reply = handle(request[0], uri.getPath(), query, cookie(headers.get("cookie")));
            }
            System.out.println(request[0] + " " + request[1] + " -> " + reply.code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.code + " " + reply.reason + "\r\n");
            for (Map.Entry<String, String> e : reply.headers.entrySet())
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            // Each connection serves a single request, because the reply always carries
            // Connection: close and the socket is closed right after it. An HTTP/1.1 server by
            // default keeps the connection open for more requests.
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1)); // the client reads headers as ISO-8859-1
            out.write(reply.body);
            OutputStream os = sock.getOutputStream();
            os.write(out.toByteArray());
            os.flush();
        } catch (Exception e) {
            System.out.println("request failed: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** The OAID value of the client's {@code cookie: OAID=...; } header, or null. */
    static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            c = c.trim();
            if (c.startsWith("OAID=")) return c.substring(5);
        }
        return null;
    }

    Reply handle(String method, String path, Map<String, String> q, String oaid) throws IOException {
        Reply r = new Reply();
        // Any method other than GET gets 405 here, whatever the path, so HEAD is refused too. An
        // HTTP server is expected to answer HEAD wherever it answers GET.
        if (!method.equals("GET")) return r.status(405, "Method Not Allowed");
        // A phone without our cookie becomes a new visitor; the cookie lasts a year, as AdCookieStore keeps it.
        Visitor v = oaid == null ? null : visitors.get(oaid);
        if (v == null) {
            if (oaid == null) {
                oaid = String.format("%032x", new java.math.BigInteger(128, random));
                r.headers.put("Set-Cookie", "OAID=" + oaid + "; expires="
                        + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1))
                        + "; path=/; domain=openx.adveraction.pl");
                // and a second one, as ad servers set (its name as long as OAID's; the map keeps both
                // header names, HTTP reads them alike)
                r.headers.put("set-cookie", "OXLB=1; path=/; domain=openx.adveraction.pl");
            }
            visitors.put(oaid, v = new Visitor());
        }
        if (path.equals(ZONES)) {
            if (apiCode != null && !apiCode.equals(q.get("apicode")))
                return r.status(403, "Forbidden");
            System.out.println("zone table for " + oaid + " (screen " + q.get("wd") + "x" + q.get("hg") + ")");
            r.headers.put("baseUrl", HOST + AD);
            r.headers.put("urlsNumber", String.valueOf(zones.size()));
            int i = 0;
            for (Map.Entry<String, String> z : zones.entrySet()) {
                r.headers.put("id" + i, z.getKey());
                r.headers.put("n" + i, z.getValue());
                i++;
            }
            return r;
        }
        if (path.equals(AD)) {
            String zone = q.get("zoneid");
            List<Ad> inZone = new ArrayList<>();
            for (Ad a : ads) if (a.zone.equals(zone)) inZone.add(a);
            if (inZone.isEmpty()) return r.status(404, "No Ad");
            int k = v.next.getOrDefault(zone, 0) % inZone.size();
            v.next.put(zone, k + 1);
            Ad ad = inZone.get(k);
            String imgSrc = HOST + IMAGES + ad.image;
            // Without a WAP page there is no click URL.
            if (ad.click != null) r.headers.put("clickUrl", ad.click);
            r.headers.put("imgSrc", imgSrc);
            r.headers.put("logUrl", HOST + LOG + "?bannerid=" + ad.id + "&zoneid=" + zone + "&n=" + q.get("n")
                    + "&cb=" + Math.abs(random.nextInt()));
            if (ad.call != null) r.headers.put("target", ad.call);
            if (ad.sms != null) smsHeaders(r.headers, ad);
            if (ad.text != null) {
                r.headers.put("Content-Type", "text/plain; charset=UTF-8");
                r.body = ad.text.getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("ad " + ad.id + " (" + ad.image + ") of zone " + zone + " for " + oaid);
            return r;
        }
        if (path.startsWith(IMAGES)) {
            String name = path.substring(IMAGES.length());
            for (Ad a : ads)
                if (a.image.equals(name)) {
                    r.headers.put("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png");
                    r.body = Files.readAllBytes(dir.resolve(name));
                    return r;
                }
            return r.status(404, "Not Found");
        }
        if (path.equals(LOG)) {
            int id = Integer.parseInt(q.get("bannerid"));
            for (Ad a : ads)
                if (a.id == id) {
                    a.views++;
                    v.views.merge(id, 1, Integer::sum);
                    System.out.println("view: ad " + id + " shown to " + oaid + " " + v.views.get(id)
                            + " time(s), " + a.views + " in all");
                    return r;
                }
            return r.status(404, "Not Found");
        }
        return r.status(404, "Not Found");
    }

    /**
     * smsText "WIOSNA {Imie:A:20} {E-mail:E:40}" becomes the parts "WIOSNA ", " ", "" (each sent
     * in brackets, which the client strips) and the fields label/type/max length between them.
     */
    static void smsHeaders(Map<String, String> h, Ad ad) {
        h.put("smsTel", ad.sms);
        String t = ad.smsText == null ? "" : ad.smsText;
        List<String> parts = new ArrayList<>();
        List<String[]> fields = new ArrayList<>();
        int at = 0;
        for (int open; (open = t.indexOf('{', at)) >= 0; ) {
            int close = t.indexOf('}', open);
            parts.add(t.substring(at, open));
            fields.add(t.substring(open + 1, close).split(":"));
            at = close + 1;
        }
        parts.add(t.substring(at));
        h.put("numberOfSmsParts", String.valueOf(parts.size()));
        for (int i = 0; i < parts.size(); i++) h.put("smsPart" + i, "[" + parts.get(i) + "]");
        h.put("numberOfSmsFields", String.valueOf(fields.size()));
        for (int i = 0; i < fields.size(); i++) {
            h.put("smsField" + i, fields.get(i)[0]);
            h.put("smsFieldType" + i, fields.get(i)[1]);
            h.put("smsFieldLength" + i, fields.get(i)[2]);
        }
    }
}
