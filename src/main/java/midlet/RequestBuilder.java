package midlet;

public final class RequestBuilder
{

    public RequestBuilder()
    {
    }

    /**
     * The header is 105 fixed bytes plus 4 for the client length and 4 for the body length, giving
     * 113. With the 13-character client and description "hi", the packet is 113 + 13 + 2 = 128
     * bytes, and i - 8 = 120 is written at offset 4.
     */
    public static byte[] buildLogin(int uin, int hash, byte status, String description, boolean privateMode)
    {
        int headerLen = 113;
        if(RequestBuilder.client != null)
            headerLen += RequestBuilder.client.length();
        byte bodyBytes[] = null;
        if(description != null)
            bodyBytes = StringCodec.toBytes(description, "UTF-8");
        else
            bodyBytes = new byte[0];
        int i = headerLen + bodyBytes.length;
        byte state = GGSession.resolveConnectState(status, description);
        byte[]packet = new byte[ i ];
        IntPair.writePair(packet, 0, 49, i - 8);
        LittleEndianBytes.writeInt(packet, 8, uin);
        LittleEndianBytes.writeByte(packet, 12, 112);
        LittleEndianBytes.writeByte(packet, 13, 108);
        LittleEndianBytes.writeByte(packet, 14, version);
        LittleEndianBytes.writeInt(packet, 15, hash);
        LittleEndianBytes.writeInt( packet, 79, GGSession.applyFlag(state, privateMode));
        LittleEndianBytes.writeInt( packet,  83, statusFlags);
        LittleEndianBytes.writeInt( packet,  87, features);
        // Bytes not written here stay zero, because new arrays start zeroed.
        LittleEndianBytes.writeInt( packet,  91, 0);
        LittleEndianBytes.writeShort(  packet,  95, (short) 0);
        LittleEndianBytes.writeInt( packet,  97, 0);
        LittleEndianBytes.writeShort(  packet, 101, (short) 0);

        LittleEndianBytes.writeByte( packet, 103, 0);
        LittleEndianBytes.writeByte( packet, 104, flags);
        i = 105;
        // client name: length, then the characters without the terminator
        if(RequestBuilder.client != null)
        {
            LittleEndianBytes.writeInt( packet, i, RequestBuilder.client.length());
            i += 4;
            i += StringCodec.writeStringWithCharset( packet,  i, RequestBuilder.client, null) - 1;
        } else
        {
            LittleEndianBytes.writeInt( packet, i, 0);
            i += 4;
        }

        // The body is copied right after its length field; the value returned by writeInt is the
        // step past that field.
        System.arraycopy(bodyBytes, 0, packet, i + LittleEndianBytes.writeInt(packet, i, bodyBytes.length), bodyBytes.length);
        return packet;
    }

    /**
     * Adds (type 13) or removes (type 14) a contact from the server's notify list: the 8-byte
     * header, the uin at 8 and the contact type at 12.
     */
    public static byte[] buildNotify(int uin, byte type, boolean add)
    {
        byte packet[] = new byte[13];
        IntPair.writePair(packet, 0, add ? 13 : 14, 5);
        LittleEndianBytes.writeInt(packet, 8, uin);
        LittleEndianBytes.writeByte(packet, 12, type);
        return packet;
    }

    private static byte version = 1;

    static int features = 4;

    static int statusFlags = 0x140000;

    private static byte flags = -65;

    private static String client = "mgg3.4.1/j2me";

}
