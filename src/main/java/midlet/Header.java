/*
 * Reads a packet's type byte at fixed index 3 and the string decoded from index 4.
 */
package midlet;

public final class Header {

    public Header(byte packet[], int offset) {
        int pos = 3;
        type = LittleEndianBytes.readByte(packet, pos);
        pos++;
        text = StringCodec.readStringWithCharset(packet, pos, 0, null);
    }
    public byte type;
    public String text;
}
