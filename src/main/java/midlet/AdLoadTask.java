/*
 * Downloads one advertisement in a background thread and hands it to the loader's host for
 * display. run first reads an API code from a bundled resource. While AdLoader holds no zone
 * table, it then asks the ad URL for configuration whose headers fill that table and the base URL.
 * Next it requests the ad for zoneIndex from the base URL, copies the body text and the phone,
 * SMS, click, image and log headers into the loader, downloads the image (GIF frames with delays,
 * or one PNG) and then requests the log URL. Reported failures set loader state 2 and show a
 * message on the host.
 */
package midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

final class AdLoadTask implements Runnable, Marker {
    /**
     * Row of the shared zone table to request; a value at or beyond the table length throws while
     * the ad URL is built, and the general catch reports it as a server data format error.
     */
    private byte zoneIndex;
    /**
     * One store serves every request of a run: attachCookies is called before each response code
     * is read, and storeCookies after each 200 response.
     */
    private AdCookieStore cookieStore = null;
    private final AdLoader loader;

    public AdLoadTask(AdLoader loader, byte zoneIndex) {
        this.loader = loader;
        this.zoneIndex = zoneIndex;
        this.cookieStore = new AdCookieStore(loader);
    }

    /**
     * Reads the resource one char at a time through InputStreamReader's default encoding,
     * rebuilding the string on every char. A missing resource gives a null stream; the
     * NullPointerException that follows is caught and turned into a null result, which run reports
     * only when it has to fetch configuration.
     */
    private String readApiCode() throws IOException {
        try {
            InputStreamReader apidata = new InputStreamReader(this.getClass().getResourceAsStream("/apiCode.dat"));
            String code = "";

            int ch;
            while ((ch = apidata.read()) != -1) {
                code = new StringBuffer().append(code).append((char)ch).toString();
            }

            System.out.println("Odczytany kod");
            return code;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    public final void run() {
        HttpConnection con = null;
        String apicode = null;
        // Clears the previous frames and delays first, so the System.gc call below can reclaim
        // them before new data is downloaded.
        AdLoader.setImages(this.loader, null);
        AdLoader.setDelays(this.loader, null);

        System.gc();
        try {
            // An IOException while reading the resource stops the task with state 2 before any
            // connection is opened.
            apicode = this.readApiCode();
        }
        catch (IOException e) {
            AdLoader.setState(this.loader, (byte) 2);
            AdLoader.getHost(this.loader).showMessage("B\u0142\u0105d odczytu pliku danych API");
            return;
        }
        try {
            try {
                // Zones and the base URL are read without a loader argument, so they are shared:
                // the first task that finds them null fetches them, and later tasks go straight to
                // the ad request.
                if (AdLoader.getZones() == null) {
                    if (apicode == null) {
                        AdLoader.setState(this.loader, (byte) 2);
                        AdLoader.getHost(this.loader).showMessage("B\u0142\u0119dny plik danych API");
                        return;
                    }

                    // Width and height come from the loader, and the vendor is appended only when
                    // present; for width 176, height 208 and vendor V the query is
                    // ?wd=176&apicode=<code>&hg=208&vendor=V, with the code inserted unencoded.
                    String query = new StringBuffer().append("?wd=").append(AdLoader.getWidth(this.loader)).append("&apicode=").append(apicode).append("&hg=").append(AdLoader.getHeight(this.loader)).toString();
                    if (AdLoader.getVendor(this.loader) != null) {
                        query = new StringBuffer().append(query).append("&vendor=").append(AdLoader.getVendor(this.loader)).toString();
                    }

                    con = (HttpConnection)Connector.open(new StringBuffer().append(AdLoader.getAdUrl(this.loader)).append(query).toString());
                    this.cookieStore.attachCookies(con);
                    con.setRequestMethod("GET");
                    // A non-200 answer stops with state 2; the finally block still closes the
                    // connection.
                    if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                        AdLoader.setState(this.loader, (byte) 2);
                        AdLoader.getHost(this.loader).showMessage("B\u0142\u0105d pobierania danych konfiguracyjnych");
                        return;
                    }
                    this.cookieStore.storeCookies(con);
                    AdLoader.setBaseUrl(con.getHeaderField("baseUrl"));
                    // The row count comes from the urlsNumber header; if it is missing or not
                    // numeric, parseInt throws and the general catch reports a data format error.
                    AdLoader.setZones(new String[Integer.parseInt(con.getHeaderField("urlsNumber"))][2]);
                    for (int i = 0; i < AdLoader.getZones().length; ++i) {
                        // Row i takes headers id<i> and n<i>, so urlsNumber 2 reads id0, n0, id1
                        // and n1; column 0 later becomes the zoneid parameter and column 1 the n
                        // parameter.
                        AdLoader.getZones()[i][0] = con.getHeaderField(new StringBuffer().append("id").append(i).toString());
                        AdLoader.getZones()[i][1] = con.getHeaderField(new StringBuffer().append("n").append(i).toString());
                    }

                    // The table is replaced by what saveZones returns, so the check below also
                    // covers a null or empty result from it.
                    AdLoader.setZones(this.cookieStore.saveZones(AdLoader.getZones()));
                    con.close();
                }

                if (AdLoader.getZones() == null || AdLoader.getZones().length == 0) {
                    AdLoader.setState(this.loader, (byte) 2);
                    AdLoader.getHost(this.loader).showMessage("Brak reklamy do wy\u015bwietlenia");
                    return;
                }

                // zoneIndex must be below the table length. The cb parameter carries a random number
                // so each request URL differs.
                con = (HttpConnection)Connector.open(new StringBuffer().append(AdLoader.getBaseUrl()).append("?n=").append(AdLoader.getZones()[this.zoneIndex][1]).append("&zoneid=").append(AdLoader.getZones()[this.zoneIndex][0]).append("&cb=").append(Math.abs(AdLoader.getRandom(this.loader).nextInt())).toString());
                con.setRequestMethod("GET");
                this.cookieStore.attachCookies(con);
                // A non-200 ad response ends the task without changing state or showing a message;
                // only the finally block runs.
                if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                    return;
                }

                this.cookieStore.storeCookies(con);
                // The body is read only when the server sends a positive Content-Length; otherwise
                // the loader's text keeps its earlier value, since run never clears it.
                if (con.getLength() > 0L) {
                    DataInputStream textIn = new DataInputStream(con.openInputStream());
                    // readFully needs exactly that many bytes; a shorter body throws EOFException,
                    // which the IOException catch reports as a connection error.
                    byte[] data = new byte[(int)con.getLength()];
                    textIn.readFully(data);
                    AdLoader.setText(this.loader, new String(data, "UTF-8"));
                    // An empty UTF-8 body is stored as null, as are empty target and smsTel
                    // headers below, so readers of these values test only for null.
                    if (AdLoader.getText(this.loader).length() == 0) {
                        AdLoader.setText(this.loader, null);
                        System.out.println("pusty opis");
                    }

                    textIn.close();
                }

                AdLoader.setPhoneNumber(this.loader, con.getHeaderField("target"));
                if (AdLoader.getPhoneNumber(this.loader) != null && AdLoader.getPhoneNumber(this.loader).length() == 0) {
                    AdLoader.setPhoneNumber(this.loader, null);
                }

                AdLoader.setSmsNumber(this.loader, con.getHeaderField("smsTel"));
                byte numberOfSmsParts = 0;
                byte numberOfSmsFields = 0;
                if (AdLoader.getSmsNumber(this.loader) != null && AdLoader.getSmsNumber(this.loader).length() == 0) {
                    AdLoader.setSmsNumber(this.loader, null);
                }
                else if (AdLoader.getSmsNumber(this.loader) != null){
                    try {
                        if (AdLoader.getSmsNumber(this.loader) != null) {
                            // Missing count headers default to 0 and are then narrowed to byte.
                            numberOfSmsParts = (byte)con.getHeaderFieldInt("numberOfSmsParts", 0);
                            numberOfSmsFields = (byte)con.getHeaderFieldInt("numberOfSmsFields", 0);
                            AdLoader.setSmsParts(this.loader, new String[numberOfSmsParts]);
                            AdLoader.setSmsFields(loader, new String[numberOfSmsFields]);
                            AdLoader.setSmsFieldLengths(loader, new byte[numberOfSmsFields]);
                            AdLoader.setSmsFieldTypes(loader, new char[numberOfSmsFields]);

                            int i;
                            for (int z = 0; z < numberOfSmsParts; ++z) {
                                AdLoader.getSmsParts(this.loader)[z] = con.getHeaderField(new StringBuffer().append("smsPart").append(z).toString());
                                // Each part loses its first and last character, so a header value
                                // [abc] is stored as abc; a value shorter than two characters
                                // throws, and the surrounding catch stops further parsing.
                                AdLoader.getSmsParts(this.loader)[z] = AdLoader.getSmsParts(this.loader)[z].substring(1, AdLoader.getSmsParts(this.loader)[z].length() - 1);
                            }

                            for (i = 0; i < numberOfSmsFields; ++i) {
                                AdLoader.getSmsFields(this.loader)[i] = con.getHeaderField(new StringBuffer().append("smsField").append(i).toString());
                                AdLoader.getSmsFieldLengths(this.loader)[i] = (byte)con.getHeaderFieldInt(new StringBuffer().append("smsFieldLength").append(i).toString(), 0);
                                // The type is the first character of smsFieldType<i>, and the
                                // length defaults to 0; a missing type header throws here and the
                                // surrounding catch stops reading the remaining fields.
                                AdLoader.getSmsFieldTypes(this.loader)[i] = con.getHeaderField(new StringBuffer().append("smsFieldType").append(i).toString()).charAt(0);
                            }
                        }
                    }
                    catch (Exception e) {
                    }

                    // The sender is built even when the parsing above failed, because that try
                    // swallows every exception; the arrays passed may then be partly filled.
                    AdLoader.setSmsSender(this.loader, new SmsSender(AdLoader.getSmsParts(this.loader), AdLoader.getSmsFields(this.loader), AdLoader.getSmsFieldTypes(this.loader), AdLoader.getSmsFieldLengths(this.loader), AdLoader.getSmsNumber(this.loader)));
                }

                if (AdLoader.getSmsNumber(this.loader) != null && numberOfSmsParts == 0 && numberOfSmsFields == 0) {
                    con.getHeaderField("smsText");
                }

                AdLoader.setLinkUrl(this.loader, con.getHeaderField("clickUrl"));
                String imageSource = con.getHeaderField("imgSrc");
                // A click URL identical to the image URL is dropped, leaving the ad without a
                // link.
                if (AdLoader.getLinkUrl(this.loader) != null && AdLoader.getLinkUrl(this.loader).equals(imageSource)) {
                    AdLoader.setLinkUrl(this.loader, null);
                }

                String logUrl = con.getHeaderField("logUrl");
                System.out.println(new StringBuffer().append("log Url: ").append(logUrl).toString());
                // The ad connection is closed before con is reused for the image; from here on,
                // the finally block closes whichever connection con last held.
                con.close();
                con = (HttpConnection)Connector.open(imageSource);
                con.setRequestMethod("GET");
                this.cookieStore.attachCookies(con);
                // A non-200 image response skips both display and the log request, and the run
                // ends through the finally block with state unchanged.
                if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                    this.cookieStore.storeCookies(con);
                    // Matching by substring also accepts a content type with parameters after
                    // image/gif; any other type shows nothing, yet the log URL is still requested.
                    if (con.getHeaderField("Content-Type").indexOf("image/gif") != -1) {
                        DataInputStream gifIn = new DataInputStream(con.openInputStream());
                        if (AdLoader.getGifDecoder(this.loader) == null) {
                            // The decoder is created on demand and dropped once its frames are
                            // copied, so its buffers can be collected before the image is shown.
                            AdLoader.setGifDecoder(this.loader, new GifDecoder(this.loader, null));
                        }

                        // A non-zero decode status is turned into a plain Exception, which is
                        // reported as a data format error.
                        if (AdLoader.getGifDecoder(this.loader).decode(gifIn) != 0) {
                            throw new Exception();
                        }

                        AdLoader.setImages(this.loader, new Image[AdLoader.getGifDecoder(this.loader).getFrameCount()]);
                        AdLoader.setDelays(this.loader, new int[AdLoader.getGifDecoder(this.loader).getFrameCount()]);

                        // images and delays are parallel arrays indexed by frame number; the host
                        // receives frame 0, and the delays stay with the loader.
                        for (int i = 0; i < AdLoader.getImages(this.loader).length; ++i) {
                            AdLoader.getImages(this.loader)[i] = AdLoader.getGifDecoder(this.loader).getFrame(i);
                            AdLoader.getDelays(this.loader)[i] = AdLoader.getGifDecoder(this.loader).getFrameDelay(i);
                        }

                        AdLoader.setGifDecoder(this.loader, null);
                        System.gc();
                        // State 3 is set before the host is given the first frame.
                        AdLoader.setState(this.loader, (byte) 3);
                        AdLoader.getHost(this.loader).showImage(AdLoader.getImages(this.loader)[0]);
                    }
                    else if (con.getHeaderField("Content-Type").indexOf("image/png") != -1) {
                        DataInputStream pngIn = con.openDataInputStream();
                        AdLoader.setImages(this.loader, new Image[1]);
                        AdLoader.getImages(this.loader)[0] = Image.createImage(pngIn);
                        pngIn.close();
                        con.close();
                        AdLoader.setState(this.loader, (byte) 3);
                        AdLoader.getHost(this.loader).showImage(AdLoader.getImages(this.loader)[0]);
                    }

                    con.close();
                    // The log URL is requested only after a 200 image response, and its own status
                    // decides nothing except whether cookies are stored.
                    con = (HttpConnection)Connector.open(logUrl);
                    con.setRequestMethod("GET");
                    this.cookieStore.attachCookies(con);
                    if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                        this.cookieStore.storeCookies(con);
                        System.out.println("Potwierdzilem wyswietlenie");
                    }

                    con.close();
                    return;
                }
            }
            catch (SecurityException e) {
                // Raised when the platform refuses the network connection.
                AdLoader.setState(this.loader, (byte) 2);
                AdLoader.getHost(this.loader).showMessage("Brak zezwolenia na po\u0142\u0105czenie");
                return;
            }
            catch (IOException e) {
                AdLoader.setState(this.loader, (byte) 2);
                AdLoader.getHost(this.loader).showMessage("B\u0142\u0105d po\u0142\u0105czenia");
                return;
            }
            catch (Exception e) {
                // Catches everything else, such as header parse failures, bad indexes and decode
                // errors, and prints the stack trace.
                AdLoader.setState(this.loader, (byte) 2);
                AdLoader.getHost(this.loader).showMessage("B\u0142\u0119dny format danych przesy\u0142anych z serwera");
                e.printStackTrace();
            }
        }
        finally {
            // A failed close is only printed. Whenever the outer try was entered, the loader's
            // thread reference is cleared afterwards and a garbage collection is requested.
            try {
                if (con != null) {
                    con.close();
                }
            }
            catch (IOException e) {
                System.out.println("error w finally");
                e.printStackTrace();
            }

            AdLoader.setLoaderThread(this.loader, null);
            System.gc();
        }
    }
}
