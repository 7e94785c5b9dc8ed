/*
 * Builds and parses type-3 packets that carry a short result after a PacketHeader. encode sizes
 * the buffer as address length + 9 and puts the result in the last two bytes.
 */
package midlet;

public final class AuthPacket {

    public short result;

    public AuthPacket(byte[] data, int offset) {
        result = LittleEndianBytes.readShort(data, offset);
    }

    public static byte[] encode(String deviceAddress, short result) {
        int allocSize = deviceAddress.length() + 9;
        byte[] allocated = new byte[allocSize];
        PacketHeader.write(allocated, 0, (short) 3, deviceAddress, allocSize - 6);
        LittleEndianBytes.writeShort(allocated, deviceAddress.length() + 7, result);
        return allocated;
    }
}
