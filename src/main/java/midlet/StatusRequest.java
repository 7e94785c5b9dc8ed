package midlet;

/** Zapytanie huba o adres serwera */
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

    /** Pobierz adres serwera
     * @return adres serwera lub null, jeśli wystąpiły jakieś problemy */
    public final String fetchServerAddress(){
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

        // Adres serwera to trzecie słowo, rozdzielone spacjami
        int start = data.indexOf(' ');
        start = data.indexOf(' ', start + 1) + 1;
        // Mniej niż dwie spacje: brak adresu
        if (0 == start) {
            return null;
        }

        // ...adres, do następnej spacji albo do końca
        int end = data.indexOf(' ', start);
        return data.substring(start, (-1 == end) ? data.length() : end);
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
     * @param status kod statusu
     * @param description opis statusu
     * @param privateMode status tylko dla znajomych, flaga przekazywana do GGSession.applyFlag
     * @return bufor z nagłówkiem i treścią */
    public static byte[] buildStatusPacket(byte status, String description, boolean privateMode) {
        // zamień treść wiadomości na tablicę bajtów
        byte[] data = (null != description) ? StringCodec.toBytes(description, "UTF-8") : new byte[0];

        // nagłówek + treść wiadomości
        byte[] packet = new byte[20 + data.length];
        //   flaga do zmiany statusu
        status = GGSession.resolveConnectState(status, description);
        IntPair.writePair(packet, 0, 56, packet.length - 8);
        LittleEndianBytes.writeInt(packet, 8, GGSession.applyFlag(status, privateMode));
        LittleEndianBytes.writeInt(packet, 12, RequestBuilder.statusFlags);
        LittleEndianBytes.writeInt(packet, 16, data.length);
        System.arraycopy(data, 0, packet, 16 + 4, data.length);

        return packet;
    }
}
