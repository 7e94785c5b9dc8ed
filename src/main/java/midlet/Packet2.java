package midlet;

public final class Packet2 {

    public final byte[] toBytes() {
        // The 7 fixed bytes are the 2-byte leading short, 1 kind byte and a 4-byte chunk count.
        int size = 7 + MessageBlock.encodedLength(title, url, author);
        for (int i = 0; i < chunks.length; i++) {
            size += chunks[i].length;
        }
        byte b[] = new byte[size];
        // Chunks follow with no per-chunk length, only their count.
        ShortRecord.writeValue(b, 0, (short) 3);
        int offset = 2;
        offset += MessageBlock.writeStrings(b, offset, title, url, author);
        offset += LittleEndianBytes.writeByte(b, offset, kind);
        offset += LittleEndianBytes.writeInt(b, offset, chunks.length);
        for (int i = 0; i < chunks.length; i++) {
            byte chunk[] = chunks[i];
            for (int j = 0; j < chunk.length; j++) {
                b[offset + j] = chunk[j];
            }
            offset += chunk.length;
        }
        return b;
    }
    public String title;
    public String author;
    public String url;
    public byte kind;
    public byte chunks[][];
}
