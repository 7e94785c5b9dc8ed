/*
 * Computes a standard CRC-32 with the reflected polynomial 0xEDB88320 from a 256-entry table built
 * once at class load. update can be called repeatedly on successive ranges, and getValue gives the
 * result unsigned.
 */
package midlet;

public final class Crc32 {

    public final void update(byte buf[], int offset, int length) {
        // crc starts at 0, so inverting on entry and on exit gives the usual all-ones start and
        // final XOR.
        int local_crc = ~crc;
        while (--length >= 0) {
            local_crc = crcTable[(local_crc ^ buf[offset++]) & 0xff] ^ local_crc >>> 8;
        }
        crc = ~local_crc;
    }

    public final long getValue() {
        return crc & 0xffffffffL;
    }
    private int crc;
    private static int crcTable[] = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int v = i;
            for (int j = 8; --j >= 0;) {
                if ((v & 1) != 0) {
                    v = 0xedb88320 ^ v >>> 1;
                } else {
                    v >>>= 1;
                }
            }
            crcTable[i] = v;
        }

    }
}
