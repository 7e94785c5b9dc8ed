package midlet;

/** Zapytanie o status */
public class StatusRequest implements ResultListener {
    private String path;
    private String userAgent;
    private String host;

    /** Adres połączenia */
    private String url;

    /** Odpowiedź */
    private byte[] response;

    /** Czy odpowiedź została przyjęta */
    private boolean responseReady;

    /** Konstruktor
     * @param url adres połączenia
     * @param path ścieżka zapytania GET
     * @param host wartość nagłówka Host
     * @param userAgent wartość nagłówka User-Agent */
    public StatusRequest(String url, String path, String host, String userAgent){
        this.url = url;
        this.path = path;
        this.host = host;
        this.userAgent = userAgent;
    }

    /** Pobierz status
     * @return status lub null, jeśli wystąpiły jakieś problemy */
    public final String fetchStatus(){
        // Wyślij zapytanie
        HttpRequest httpRequest = new HttpRequest(url, this);
        httpRequest.setRequest("GET", path);
        httpRequest.addHeader("User-Agent", userAgent);
        httpRequest.addHeader("Host", host);
        httpRequest.addHeader("Connection", "close");
        httpRequest.connect(); // Do not wait for response

        // Czekaj na przyjęcie odpowiedzi..
        synchronized (this) {
            if (!responseReady) {
                responseReady = true;
                try {
                    wait();
                } catch (InterruptedException ie) {
                    return null;
                }
            }
        }

        // Weź odpowiedź..
        if ((null == response) || (0 == response.length)) {
            return null;
        }

        // Wyłuskaj odpowiedź z pliku tekstowego
        String data = StringCodec.readStringWithCharset(response, 0, 0, null);

        // Sprawdź, czy odpowiedź ma sensowną zawartość
        if (-1 != data.indexOf("notoperating")) {
            return null;
        }

        // Status to trzecie słowo, rozdzielone spacjami
        int xStart = data.indexOf(' ');
        xStart = data.indexOf(' ', xStart + 1) + 1;
        // Mniej niż dwie spacje: brak statusu
        if (0 == xStart) {
            return null;
        }

        // ...status, do następnej spacji albo do końca
        int xEnd = data.indexOf(' ', xStart);
        return data.substring(xStart, (-1 == xEnd) ? data.length() : xEnd);
    }

    /** Budzi wątek czekający na odpowiedź albo zaznacza, że odpowiedź już przyszła. */
    private void wakeWaiter() {
        synchronized (this) {
            if (!responseReady) {
                // Oznacz tylko, że odpowiedź przyszła
                responseReady = true;
            } else {
                // Powiadom czekającego
                notify();
            }
        }
    }

    // implementacja interfejsu ResultListener

    /** Wywoływane, kiedy się rozłączy. */
    public final void onClose() {
        wakeWaiter();
    }

    /** Wywoływane, kiedy przyjdzie odpowiedź.
     *  @param request zapytanie HTTP */
    public final void onResult(HttpRequest request) {
        // Przyjmij stronę, jeśli się udało
        if (request.getStatusCode() == 200) {
            response = request.getResponseBody();
        }

        wakeWaiter();
    }

    public StatusRequest() {}

    /** Buduje pakiet zmiany statusu
     * @param opcode kod statusu
     * @param content opis statusu
     * @param ack flaga przekazywana do GGSession.applyFlag
     * @return bufor z nagłówkiem i treścią */
    public static byte[] buildHeader(byte opcode, String content, boolean ack) {
        // zamień treść wiadomości na tablicę bajtów
        byte[] data = (null != content) ? StringCodec.toBytes(content, "UTF-8") : new byte[0];

        int totalLen;

        // nagłówek + treść wiadomości
        byte[] header = new byte[20 + data.length];
        totalLen = header.length;
        //   flaga do zmiany statusu
        opcode = GGSession.resolveConnectState(opcode, content);
        IntPair.writePair(header, 0, 56, totalLen - 8);
        LittleEndianBytes.writeInt(header, 8, GGSession.applyFlag(opcode, ack));
        LittleEndianBytes.writeInt(header, 12, RequestBuilder.statusFlags);
        LittleEndianBytes.writeInt(header, 16, data.length);
        System.arraycopy(data, 0, header, 16 + 4, data.length);

        return header;
    }
}
