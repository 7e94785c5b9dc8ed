package midlet;

/** Pakiet z trzema napisami i blokiem danych */
public final class Packet {
    /** Nazwa pakietu */
    public String name;
    /** Adres */
    public String address;
    /** Etykieta */
    public String label;
    /** Dane pakietu */
    public byte[] payload;

    /** Konstruktor, dekodujący pakiet.
     *  @param data dane pakietu
     *  @param off offset w danych, od którego zaczyna się pakiet */
    public Packet(byte[] data, int off) {
        name = StringCodec.readStringWithCharset(data, off, 0, null);
        off += name.length() + 1;
        address = StringCodec.readStringWithCharset(data, off, 0, null);
        off += address.length() + 1;
        label = StringCodec.readStringWithCharset(data, off, 0, null);
        off += label.length() + 1;

        int size = LittleEndianBytes.readInt(data, off);
        off += 4;
        payload = new byte[size];
        System.arraycopy(data, off, payload, 0, payload.length);
    }

    /** Zakoduj pakiet
     *  @param name nazwa
     *  @param address adres
     *  @param label etykieta
     *  @param info informacje
     *  @param payload dane */
    public static byte[] encode(String name, String address, String label, String info, byte[] payload) {
        int off = 0;

        // nagłówek
        byte[] data = new byte[11 + name.length() + address.length() + 1 + label.length() + 1 +
                               info.length() + 1 + payload.length];
        PacketHeader.write(data, off, (short)2, name, data.length - 6);
        off += 7 + name.length();
        StringCodec.writeStringWithCharset(data, off, address, null);
        off += address.length() + 1;
        StringCodec.writeStringWithCharset(data, off, label, null);
        off += label.length() + 1;
        StringCodec.writeStringWithCharset(data, off, info, null);
        off += info.length() + 1;

        LittleEndianBytes.writeInt(data, off, payload.length);
        off += 4;
        System.arraycopy(payload, 0, data, off, payload.length);

        return data;
    }
}
