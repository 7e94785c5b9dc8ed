package midlet;

/** Pakiet z trzema napisami i blokiem danych */
public final class Packet {
    /** Adres połączenia nadawcy */
    public String url;
    /** Wyświetlana nazwa nadawcy */
    public String displayName;
    /** Identyfikator adresata */
    public String recipient;
    /** Dane pakietu */
    public byte[] payload;

    /** Konstruktor, dekodujący pakiet.
     *  @param data dane pakietu
     *  @param off offset w danych, od którego zaczyna się pakiet */
    public Packet(byte[] data, int off) {
        url = StringCodec.readStringWithCharset(data, off, 0, null);
        off += url.length() + 1;
        displayName = StringCodec.readStringWithCharset(data, off, 0, null);
        off += displayName.length() + 1;
        recipient = StringCodec.readStringWithCharset(data, off, 0, null);
        off += recipient.length() + 1;

        int size = LittleEndianBytes.readInt(data, off);
        off += 4;
        payload = new byte[size];
        System.arraycopy(data, off, payload, 0, payload.length);
    }

    /** Zakoduj pakiet
     *  @param sender nadawca
     *  @param url adres połączenia nadawcy
     *  @param displayName wyświetlana nazwa nadawcy
     *  @param recipient adresat
     *  @param payload dane */
    public static byte[] encode(String sender, String url, String displayName, String recipient, byte[] payload) {
        int off = 0;

        // nagłówek
        byte[] data = new byte[11 + sender.length() + url.length() + 1 + displayName.length() + 1 +
                               recipient.length() + 1 + payload.length];
        PacketHeader.write(data, off, (short)2, sender, data.length - 6);
        off += 7 + sender.length();
        StringCodec.writeStringWithCharset(data, off, url, null);
        off += url.length() + 1;
        StringCodec.writeStringWithCharset(data, off, displayName, null);
        off += displayName.length() + 1;
        StringCodec.writeStringWithCharset(data, off, recipient, null);
        off += recipient.length() + 1;

        LittleEndianBytes.writeInt(data, off, payload.length);
        off += 4;
        System.arraycopy(payload, 0, data, off, payload.length);

        return data;
    }
}
