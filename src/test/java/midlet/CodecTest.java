/*
 * Checks the byte-level codecs against fixed expected values: little-endian numbers, ISO-8859-2
 * strings with a zero terminator, MD5, CRC-32, and the GG32 hash compared with an independent
 * implementation in the test.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wire rules every packet rests on: little-endian numbers, ISO-8859-2 strings, MD5, CRC-32, GG32. */
public class CodecTest {

    @Test
    public void littleEndianNumbersRoundTrip() {
        byte[] b = new byte[14];
        int n = LittleEndianBytes.writeInt(b, 0, 0x80000102);
        n += LittleEndianBytes.writeShort(b, n, (short) -2);
        n += LittleEndianBytes.writeLong(b, n, 1234567890123L);
        // Writers return the number of bytes written: 4 + 2 + 8 = 14.
        assertEquals(14, n);
        // 0x80000102 is stored lowest byte first: 02 01 00 80.
        assertArrayEquals(new byte[] {2, 1, 0, (byte) 0x80}, new byte[] {b[0], b[1], b[2], b[3]});
        assertEquals(0x80000102, LittleEndianBytes.readInt(b, 0));
        assertEquals(-2, LittleEndianBytes.readShort(b, 4));
        assertEquals(1234567890123L, LittleEndianBytes.readLong(b, 6));
    }

    @Test
    public void polishStringsAreIso88592WithTerminator() throws Exception {
        byte[] b = new byte[16];
        int n = StringCodec.writeString(b, 1, "Łódź");
        // Four characters plus a zero terminator make 5 bytes; starting at offset 1, the
        // terminator lands at index 5.
        assertEquals(5, n);
        assertEquals((byte) 0xa3, b[1]);
        assertEquals(0, b[5]);
        assertEquals("Łódź", StringCodec.readString(b, 1));
        // With a length of 2, only the first two characters of the string are read.
        assertEquals("Łó", StringCodec.readStringWithCharset(b, 1, 2, null));
    }

    @Test
    public void md5AndCrc32MatchTheirStandards() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Digest.toHex(new Md5Digest("abc".getBytes()).digest()));
        Crc32 crc = new Crc32();
        byte[] digits = "123456789".getBytes();
        // Feeding the digits in two chunks, 0–4 and 4–9, checks that chunked input gives the same
        // CRC as a single pass.
        crc.update(digits, 0, 4);
        crc.update(digits, 4, 5);
        assertEquals(0xCBF43926L, crc.getValue());
    }

    @Test
    public void gg32LoginHash() {
        // seed 0x12345678, password "abc": the Gadu-Gadu GG32 hash worked by hand
        byte[] seed = new byte[4];
        LittleEndianBytes.writeInt(seed, 0, 0x12345678);
        // The seed reaches StringHasher as little-endian bytes, and the expected value comes from
        // the independent gg32 helper.
        assertEquals(gg32(0x12345678, "abc"), new StringHasher(seed, 0).computeHash("abc"));
    }

    private static int gg32(int seed, String password) {
        int x = 0, y = seed;
        for (byte c : password.getBytes()) {
            // Each password byte replaces the low byte of x before y is mixed.
            x = (x & 0xffffff00) | c;
            y ^= x; y += x; x <<= 8; y ^= x; x <<= 8; y -= x; x <<= 8; y ^= x;
            // y is rotated left by its own low five bits, so the rotation is between 0 and 31
            // positions.
            y = Integer.rotateLeft(y, y & 31);
        }
        return y;
    }
}
