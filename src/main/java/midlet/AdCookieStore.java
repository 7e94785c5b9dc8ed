/*
 * Keeps advertising cookies and zone state in two RMS record stores, "AdCookies" and "AdZones".
 * storeCookies parses each Set-Cookie header of a response and adds or replaces a record of five
 * UTF strings: name, value, expiry, domain, path. attachCookies reads all records back through
 * readCookies and sends those whose domain equals the connection host as one cookie request
 * header, so it belongs before a request and storeCookies after its response. clearSessionCookies
 * drops records whose expiry is "session". saveZones merges stored zone values into the caller's
 * array and then rewrites the zone store from that array.
 */
package midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Klasa zapisu i kontroli ciasteczek cookie dla Advertising */
final class AdCookieStore {
    /**
     * Handle to "AdCookies", opened and closed inside each readCookies call and inside each stored
     * cookie of storeCookies rather than held open between calls.
     */
    private RecordStore rs;
    /**
     * Handle to "AdZones", used only inside saveZones.
     */
    private RecordStore zones;

    /** Konstruktor
     * @param adloader parent */
    public AdCookieStore(AdLoader adloader) {
    }

    /** Odczytaj informacje o cookie z bazy RMS
     * @return tablica z cookie */
    private String[][] readCookies() throws RecordStoreException {
        String[][] cookies;

        try {
            rs = RecordStore.openRecordStore("AdCookies", true);
            byte numRecords = (byte) rs.getNumRecords();
            System.out.println(numRecords + " cookies found");
            // An empty store yields null rather than an empty array, which attachCookies treats as
            // nothing to send; the finally block still closes the store.
            if (numRecords <= 0) {
                return null;
            }
            //moemy je teraz zaladowac.
            int i = 0;
            // Rows match the record count read above, with columns in the order storeCookies
            // writes them: name, value, expiry, domain, path.
            cookies = new String[numRecords][5];
            // With no filter or comparator, RMS defines no enumeration order, so row order is
            // arbitrary.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] data = re.nextRecord();
                //zapisujemy do tabeli
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                cookies[i][0] = dis.readUTF();
                cookies[i][1] = dis.readUTF();
                cookies[i][2] = dis.readUTF();
                cookies[i][3] = dis.readUTF();
                cookies[i][4] = dis.readUTF();
                i++;
            }
            return cookies;
        } catch (Exception ex) {
            // Any read or decode failure is only printed and the method falls through to return
            // null, so callers see the same result as an empty store.
            ex.printStackTrace();
        } finally {
            rs.closeRecordStore();
        }
        return null;
    }

    /** Dokleja do zadania HTTP nagłówek z ciasteczkami
     * @param conn połączenie do którego dokleja */
    public final void attachCookies(HttpConnection conn) throws RecordStoreException {
        String[][] cookies = readCookies();
        String cookie = "";

        if (null == cookies) {
            return;
        }

        //Sprawdzamy kazde cookie z bazy, czy jest dla danej strony
        for (int cookieIdx = 0; cookieIdx < cookies.length; cookieIdx++) {
            // Domain and host must match exactly, ignoring case, so a stored parent domain does
            // not match a subdomain host; path and expiry are not checked here.
            if (cookies[cookieIdx][3].equalsIgnoreCase(conn.getHost())) {
                //Kompilujemy string cookie
                cookie = cookie + cookies[cookieIdx][0] + "=" +
                         cookies[cookieIdx][1] + "; ";
                System.out.println("|->Cookie do wysłania:" + cookies[cookieIdx][0] +
                                   " " + cookies[cookieIdx][1] + "; ");
            }
        }
        //dokladamy cookie
        if (cookie.length() > 0) {
            try {
                // All matching pairs go in one header, e.g. cookies a=1 and b=2 give "a=1; b=2; "
                // with a trailing separator; HttpConnection accepts request properties only before
                // the connection is opened, otherwise the IOException below is printed and nothing
                // is sent.
                conn.setRequestProperty("cookie", cookie);
                System.out.println("Cookie wyslane");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Zapisz nagłówki z polączenia HTTP komunikującego się z AdServerem
     * @param hc HTTPConnection to search cookies in */
    public final void storeCookies(HttpConnection hc) {
        // Header index, incremented in both branches of the loop so each header is visited exactly
        // once.
        byte i = 0;
        String cookieHeader,
                cookieName,
                cookieVal,
                cookieExpire,
                cookieDomain,
                cookiePath;

        if (null != hc){
            try {
                //Odczytaj wszystkie nagl[wki typu Set-Cookie
                while (null != (cookieHeader = hc.getHeaderFieldKey(i))) {
                    if (cookieHeader.equalsIgnoreCase("Set-Cookie")) {
                        // From here cookieHeader holds the header value, not its key.
                        cookieHeader = hc.getHeaderField(i);
                        i++;
                        //Rozbij str na czesci
                        int cookieEnd = cookieHeader.indexOf(';');
                        // Without a ';' the value runs to the end of the header.
                        if (cookieEnd == -1) {
                            cookieEnd = cookieHeader.length();
                        }
                        // The name is the text before the first '='; a header with no '=' makes
                        // substring throw, and the outer catch then ends the scan, so later
                        // headers are not stored.
                        cookieName = cookieHeader.substring(0,
                                                            cookieHeader.indexOf(
                                                                    '='));
                        cookieVal = cookieHeader.substring(cookieHeader.indexOf(
                                '=') + 1, cookieEnd);

                        // Trace for "id=42; expires=Fri; path=/ad": the first ';' is at 5, giving
                        // name "id" and value "42"; "expires" is at 7, so the expiry runs from 15
                        // to the ';' at 18, giving "Fri"; "domain" is absent, so the host is used;
                        // "path" is at 20, so the path runs from 25 to the end, giving "/ad".
                        cookieEnd = cookieHeader.indexOf("expires");
                        int cookieEndSemiIdx = cookieHeader.indexOf(';',
                                cookieEnd);
                        if (cookieEndSemiIdx == -1) {
                            cookieEndSemiIdx = cookieHeader.length();
                        }
                        if (cookieEnd != -1) {
                            // Adding 8 skips "expires" and its '='.
                            cookieExpire = cookieHeader.substring(cookieEnd + 8,
                                    cookieEndSemiIdx);
                        } else {
                            //znaczy ze nie zadeklarowal datu to jest ciasteczko sessyjne
                            cookieExpire = "session";
                        }

                        cookieEnd = cookieHeader.indexOf("domain");
                        cookieEndSemiIdx = cookieHeader.indexOf(';', cookieEnd);
                        if (cookieEndSemiIdx == -1) {
                            cookieEndSemiIdx = cookieHeader.length();
                        }
                        if (cookieEnd != -1) {
                            // Adding 7 skips "domain=".
                            cookieDomain = cookieHeader.substring(cookieEnd + 7,
                                    cookieEndSemiIdx);
                        } else {
                            //znaczy ze nie zadeklarowal domain
                            cookieDomain = hc.getHost();
                        }

                        cookieEnd = cookieHeader.indexOf("path");
                        cookieEndSemiIdx = cookieHeader.indexOf(';', cookieEnd);
                        if (cookieEndSemiIdx == -1) {
                            cookieEndSemiIdx = cookieHeader.length();
                        }
                        if (cookieEnd != -1) {
                            // Adding 5 skips "path=".
                            cookiePath = cookieHeader.substring(cookieEnd + 5,
                                    cookieEndSemiIdx);
                        } else {
                            //znaczy ze nie zadeklarowal path
                            cookiePath = hc.getFile();
                        }

                        try {
                            // The store is opened per cookie and closed in the finally block, so a
                            // failure with one cookie leaves the store closed and the header loop
                            // continues.
                            rs = RecordStore.openRecordStore("AdCookies", true);
                            //zapiszmy informacje o ciasteczku.
                            //Kompilujmy
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                            dos.writeUTF(cookieName);
                            dos.writeUTF(cookieVal);
                            dos.writeUTF(cookieExpire);
                            dos.writeUTF(cookieDomain);
                            dos.writeUTF(cookiePath);
                            dos.flush();
                            dos.close();
                            // The byte layout must match the five readUTF calls in readCookies and
                            // the three in clearSessionCookies.
                            byte[] myCookie = baos.toByteArray();
                            //popatrz czy istnieje taki sam
                            boolean found = false;
                            RecordEnumeration re = rs.enumerateRecords(null, null, false);
                            while (re.hasNextElement()) {
                                int recordID = re.nextRecordId();
                                byte[] data = rs.getRecord(recordID);
                                //szukaj ciasteczka.
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0,
                                        data.length));
                                // Only the name identifies a record, ignoring case, so the same
                                // name from another domain or path replaces the stored record; the
                                // break stops at the first match.
                                if (dis.readUTF().equalsIgnoreCase(cookieName)) {
                                    //updatuj ciastko
                                    rs.setRecord(recordID, myCookie, 0, myCookie.length);
                                    found = true;
                                    System.out.println("Cookie updated");
                                    break;
                                }
                            }
                            //Jesli nie znaleziono
                            if (!found) {
                                System.out.println("Cookie " + cookieName + " added");
                                // A name not yet stored is appended as a new record.
                                rs.addRecord(myCookie, 0, myCookie.length);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            rs.closeRecordStore();
                        }
                        System.out.println("-------ODCZYTANE Z POLACZENIA------");
                        System.out.println("Cookie:"+cookieHeader);
                        System.out.println("CookieName:"+cookieName);
                        System.out.println("CookieVal:"+cookieVal);
                        System.out.println("CookieExpires:"+cookieExpire);
                        System.out.println("CookieDomain:"+cookieDomain);
                        System.out.println("CookiePath:"+cookiePath);
                        System.out.println("-----------------------------------");
                    } else {
                        i++;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Metoda zapisująca w pamieci stan zon
     * @param zone tablica ze strefami
     * @return tablica ze strefami */
    public final String[][] saveZones(String[][] zone) throws RecordStoreException {
        // Opening with create set to true makes the first call start from an empty store.
        zones = RecordStore.openRecordStore("AdZones", true);
        try {
            RecordEnumeration re = zones.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordID = re.nextRecordId();
                byte[] data = zones.getRecord(recordID);
                String zoneId;
                //szukaj strefy.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0,
                        data.length));
                // Each record holds a zone id followed by its value.
                zoneId = dis.readUTF();
                for (int i = 0; i < zone.length; i++) {
                    // The first row with an equal id, ignoring case, takes the stored value, so
                    // stored values override the caller's; ids not in the array are left out of
                    // the rewrite below.
                    if (zoneId.equalsIgnoreCase(zone[i][0])) {
                        zone[i][1] = dis.readUTF();
                        break;
                    }
                }
            }
            // RMS refuses to delete a store that is still open, so it is closed before
            // deleteRecordStore.
            zones.closeRecordStore();
            //kasuj wszystkie rekordy w bazie aby je zapisac zaraz znow bezstratnie.
            RecordStore.deleteRecordStore("AdZones");
            zones = RecordStore.openRecordStore("AdZones", true);
            //dodajemy nowe rekordy
            for (int i = 0; i < zone.length; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each row needs non-null entries at indexes 0 and 1, since writeUTF cannot encode
                // null.
                dos.writeUTF(zone[i][0]);
                dos.writeUTF(zone[i][1]);
                dos.flush();
                dos.close();
                byte[] myZone = baos.toByteArray();
                zones.addRecord(myZone, 0, myZone.length);
            }
            // The same array is returned with the merged values written into it.
            return zone;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            zones.closeRecordStore();
        }
        // Reached only after an exception, which has already been printed.
        return null;
    }

    /** Skasuj cookies sesyjne */
    public static void clearSessionCookies() throws RecordStoreException {
        //kasuje cookies ktore typu session
        RecordStore cookies = RecordStore.openRecordStore("AdCookies", true);
        try {
            // The store is a local variable here, so this static method does not touch the rs
            // field.
            RecordEnumeration re = cookies.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordID = re.nextRecordId();
                byte[] data = cookies.getRecord(recordID);
                //szukamy ciasteczek do skasowania. (sa session)
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0,
                        data.length));
                System.out.println("Cookie: " + dis.readUTF());
                // The value is read only to advance to the expiry field.
                dis.readUTF();
                String cExpires = dis.readUTF();
                // "session" is the expiry storeCookies writes when a cookie has no expires
                // attribute.
                if (cExpires.equalsIgnoreCase("session")) {
                    System.out.println("staramm sie skasowac..");
                    cookies.deleteRecord(recordID);
                    System.out.println("..Kasuje rekord");
                }
                System.out.println("nie kasuje");
            }
            System.out.println("Wolne miejsce: "+cookies.getSizeAvailable() + "b");
            System.out.println("Cookie sesyjne skasowane");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cookies.closeRecordStore();
        }
    }
}
