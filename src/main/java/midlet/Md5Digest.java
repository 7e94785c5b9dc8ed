/*
 * Computes the MD5 digest of one byte array given to the constructor. update stores bytes in a
 * 64-byte buffer held in an Md5Context and runs transform on each full block, which folds it into
 * the four state words. digest pads a context built from state, appends the message length in
 * bits, caches the result and returns the 16 state bytes in little-endian order. toHex turns such
 * bytes into lowercase hexadecimal text.
 */
package midlet;

public final class Md5Digest {
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();
    /**
     * The running context that the constructor feeds. The digest method pads a separate context
     * built from it, not this one.
     */
    private Md5Context state = new Md5Context();
    /**
     * The padded and finished context, or null until digest first runs; update clears it so a
     * stale result is not returned.
     */
    private Md5Context digest = null;
    /**
     * Source of the padding bytes: 0x80 and then zeros. digest takes 1 to 64 of them, so the table
     * is one full block long.
     */
    private static final byte[] padding = {
        (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Reads the 64-byte block at ofs as sixteen little-endian 32-bit words. The caller must ensure
     * that ofs + 64 does not exceed data.length.
     */
    private static void decodeWords(byte[] data, int ofs, int[] words) {
        // The top byte is not masked. Shifting it left by 24 pushes its sign-extension bits past
        // bit 31, so they fall away.
        words[0] = data[ofs] & 0xff | (data[ofs + 1] & 0xff) << 8
                | (data[ofs + 2] & 0xff) << 16 | data[ofs + 3] << 24; //Little endian.
        words[1] = data[ofs + 4] & 0xff | (data[ofs + 5] & 0xff) << 8
                | (data[ofs + 6] & 0xff) << 16 | data[ofs + 7] << 24; //Little endian.
        words[2] = data[ofs + 8] & 0xff | (data[ofs + 9] & 0xff) << 8
                | (data[ofs + 10] & 0xff) << 16 | data[ofs + 11] << 24; //Little endian.
        words[3] = data[ofs + 12] & 0xff | (data[ofs + 13] & 0xff) << 8
                | (data[ofs + 14] & 0xff) << 16 | data[ofs + 15] << 24; //Little endian.
        words[4] = data[ofs + 16] & 0xff | (data[ofs + 17] & 0xff) << 8
                | (data[ofs + 18] & 0xff) << 16 | data[ofs + 19] << 24; //Little endian.
        words[5] = data[ofs + 20] & 0xff | (data[ofs + 21] & 0xff) << 8
                | (data[ofs + 22] & 0xff) << 16 | data[ofs + 23] << 24; //Little endian.
        words[6] = data[ofs + 24] & 0xff | (data[ofs + 25] & 0xff) << 8
                | (data[ofs + 26] & 0xff) << 16 | data[ofs + 27] << 24; //Little endian.
        words[7] = data[ofs + 28] & 0xff | (data[ofs + 29] & 0xff) << 8
                | (data[ofs + 30] & 0xff) << 16 | data[ofs + 31] << 24; //Little endian.
        words[8] = data[ofs + 32] & 0xff | (data[ofs + 33] & 0xff) << 8
                | (data[ofs + 34] & 0xff) << 16 | data[ofs + 35] << 24; //Little endian.
        words[9] = data[ofs + 36] & 0xff | (data[ofs + 37] & 0xff) << 8
                | (data[ofs + 38] & 0xff) << 16 | data[ofs + 39] << 24; //Little endian.
        words[10] = data[ofs + 40] & 0xff | (data[ofs + 41] & 0xff) << 8
                | (data[ofs + 42] & 0xff) << 16 | data[ofs + 43] << 24; //Little endian.
        words[11] = data[ofs + 44] & 0xff | (data[ofs + 45] & 0xff) << 8
                | (data[ofs + 46] & 0xff) << 16 | data[ofs + 47] << 24; //Little endian.
        words[12] = data[ofs + 48] & 0xff | (data[ofs + 49] & 0xff) << 8
                | (data[ofs + 50] & 0xff) << 16 | data[ofs + 51] << 24; //Little endian.
        words[13] = data[ofs + 52] & 0xff | (data[ofs + 53] & 0xff) << 8
                | (data[ofs + 54] & 0xff) << 16 | data[ofs + 55] << 24; //Little endian.
        words[14] = data[ofs + 56] & 0xff | (data[ofs + 57] & 0xff) << 8
                | (data[ofs + 58] & 0xff) << 16 | data[ofs + 59] << 24; //Little endian.
        words[15] = data[ofs + 60] & 0xff | (data[ofs + 61] & 0xff) << 8
                | (data[ofs + 62] & 0xff) << 16 | data[ofs + 63] << 24; //Little endian.
    }

    /**
     * Runs the 64 MD5 steps over one block and adds the result into context.state. Each step
     * updates one of a, d, c, b in turn, so the roles of the four variables rotate without moving
     * values.
     */
    private final void transform(Md5Context context, byte[] data, int ofs, int[] words) {
        int a = context.state[0];
        int b = context.state[1];
        int c = context.state[2];
        int d = context.state[3];
        // Reuses the caller's words array for the decoded block, so update allocates it once per
        // call and not once per block.
        decodeWords(data, ofs, words);
        // Inside each step, the left operand assigns a first and the right operand then reads the
        // new a. So the sum is rotated left by 7, since the two shifts add up to 32, and then b is
        // added. Round one uses (b & c | ~b & d), which takes each bit from c where b is set and
        // from d elsewhere, and it reads the words in order 0 to 15.
        a = b
                + (((a += (b & c | ~b & d) + words[0] + 0xd76aa478) << 7 | a
                >>> 25));
        d = a
                + (((d += (a & b | ~a & c) + words[1] + 0xe8c7b756) << 12 | d
                >>> 20));
        c = d
                + (((c += (d & a | ~d & b) + words[2] + 0x242070db) << 17 | c
                >>> 15));
        b = c
                + (((b += (c & d | ~c & a) + words[3] + 0xc1bdceee) << 22 | b
                >>> 10));
        a = b
                + (((a += (b & c | ~b & d) + words[4] + 0xf57c0faf) << 7 | a
                >>> 25));
        d = a
                + (((d += (a & b | ~a & c) + words[5] + 0x4787c62a) << 12 | d
                >>> 20));
        c = d
                + (((c += (d & a | ~d & b) + words[6] + 0xa8304613) << 17 | c
                >>> 15));
        b = c
                + (((b += (c & d | ~c & a) + words[7] + 0xfd469501) << 22 | b
                >>> 10));
        a = b
                + (((a += (b & c | ~b & d) + words[8] + 0x698098d8) << 7 | a
                >>> 25));
        d = a
                + (((d += (a & b | ~a & c) + words[9] + 0x8b44f7af) << 12 | d
                >>> 20));
        c = d
                + (((c += (d & a | ~d & b) + words[10] + 0xffff5bb1) << 17 | c
                >>> 15));
        b = c
                + (((b += (c & d | ~c & a) + words[11] + 0x895cd7be) << 22 | b
                >>> 10));
        a = b
                + (((a += (b & c | ~b & d) + words[12] + 0x6b901122) << 7 | a
                >>> 25));
        d = a
                + (((d += (a & b | ~a & c) + words[13] + 0xfd987193) << 12 | d
                >>> 20));
        c = d
                + (((c += (d & a | ~d & b) + words[14] + 0xa679438e) << 17 | c
                >>> 15));
        b = c
                + (((b += (c & d | ~c & a) + words[15] + 0x49b40821) << 22 | b
                >>> 10));
        // Round two swaps the selector to d: (b & d | c & ~d). It starts at word 1 and steps by 5
        // mod 16, giving 1, 6, 11, 0, and so on, with rotations of 5, 9, 14 and 20.
        a = b
                + (((a += (b & d | c & ~d) + words[1] + 0xf61e2562) << 5 | a
                >>> 27));
        d = a
                + (((d += (a & c | b & ~c) + words[6] + 0xc040b340) << 9 | d
                >>> 23));
        c = d
                + (((c += (d & b | a & ~b) + words[11] + 0x265e5a51) << 14 | c
                >>> 18));
        b = c
                + (((b += (c & a | d & ~a) + words[0] + 0xe9b6c7aa) << 20 | b
                >>> 12));
        a = b
                + (((a += (b & d | c & ~d) + words[5] + 0xd62f105d) << 5 | a
                >>> 27));
        d = a
                + (((d += (a & c | b & ~c) + words[10] + 0x02441453) << 9 | d
                >>> 23));
        c = d
                + (((c += (d & b | a & ~b) + words[15] + 0xd8a1e681) << 14 | c
                >>> 18));
        b = c
                + (((b += (c & a | d & ~a) + words[4] + 0xe7d3fbc8) << 20 | b
                >>> 12));
        a = b
                + (((a += (b & d | c & ~d) + words[9] + 0x21e1cde6) << 5 | a
                >>> 27));
        d = a
                + (((d += (a & c | b & ~c) + words[14] + 0xc33707d6) << 9 | d
                >>> 23));
        c = d
                + (((c += (d & b | a & ~b) + words[3] + 0xf4d50d87) << 14 | c
                >>> 18));
        b = c
                + (((b += (c & a | d & ~a) + words[8] + 0x455a14ed) << 20 | b
                >>> 12));
        a = b
                + (((a += (b & d | c & ~d) + words[13] + 0xa9e3e905) << 5 | a
                >>> 27));
        d = a
                + (((d += (a & c | b & ~c) + words[2] + 0xfcefa3f8) << 9 | d
                >>> 23));
        c = d
                + (((c += (d & b | a & ~b) + words[7] + 0x676f02d9) << 14 | c
                >>> 18));
        b = c
                + (((b += (c & a | d & ~a) + words[12] + 0x8d2a4c8a) << 20 | b
                >>> 12));
        // Round three uses the plain XOR of the three other variables. It starts at word 5 and
        // steps by 3 mod 16, giving 5, 8, 11, 14, and so on, with rotations of 4, 11, 16 and 23.
        a = b
                + (((a += (b ^ c ^ d) + words[5] + 0xfffa3942) << 4 | a
                >>> 28));
        d = a
                + (((d += (a ^ b ^ c) + words[8] + 0x8771f681) << 11 | d
                >>> 21));
        c = d
                + (((c += (d ^ a ^ b) + words[11] + 0x6d9d6122) << 16 | c
                >>> 16));
        b = c
                + (((b += (c ^ d ^ a) + words[14] + 0xfde5380c) << 23 | b
                >>> 9));
        a = b
                + (((a += (b ^ c ^ d) + words[1] + 0xa4beea44) << 4 | a
                >>> 28));
        d = a
                + (((d += (a ^ b ^ c) + words[4] + 0x4bdecfa9) << 11 | d
                >>> 21));
        c = d
                + (((c += (d ^ a ^ b) + words[7] + 0xf6bb4b60) << 16 | c
                >>> 16));
        b = c
                + (((b += (c ^ d ^ a) + words[10] + 0xbebfbc70) << 23 | b
                >>> 9));
        a = b
                + (((a += (b ^ c ^ d) + words[13] + 0x289b7ec6) << 4 | a
                >>> 28));
        d = a
                + (((d += (a ^ b ^ c) + words[0] + 0xeaa127fa) << 11 | d
                >>> 21));
        c = d
                + (((c += (d ^ a ^ b) + words[3] + 0xd4ef3085) << 16 | c
                >>> 16));
        b = c
                + (((b += (c ^ d ^ a) + words[6] + 0x04881d05) << 23 | b
                >>> 9));
        a = b
                + (((a += (b ^ c ^ d) + words[9] + 0xd9d4d039) << 4 | a
                >>> 28));
        d = a
                + (((d += (a ^ b ^ c) + words[12] + 0xe6db99e5) << 11 | d
                >>> 21));
        c = d
                + (((c += (d ^ a ^ b) + words[15] + 0x1fa27cf8) << 16 | c
                >>> 16));
        b = c
                + (((b += (c ^ d ^ a) + words[2] + 0xc4ac5665) << 23 | b
                >>> 9));
        // Round four uses c ^ (b | ~d). It starts at word 0 and steps by 7 mod 16, giving 0, 7,
        // 14, 5, and so on, with rotations of 6, 10, 15 and 21.
        a = b
                + (((a += (c ^ (b | ~d)) + words[0] + 0xf4292244) << 6 | a
                >>> 26));
        d = a
                + (((d += (b ^ (a | ~c)) + words[7] + 0x432aff97) << 10 | d
                >>> 22));
        c = d
                + (((c += (a ^ (d | ~b)) + words[14] + 0xab9423a7) << 15 | c
                >>> 17));
        b = c
                + (((b += (d ^ (c | ~a)) + words[5] + 0xfc93a039) << 21 | b
                >>> 11));
        a = b
                + (((a += (c ^ (b | ~d)) + words[12] + 0x655b59c3) << 6 | a
                >>> 26));
        d = a
                + (((d += (b ^ (a | ~c)) + words[3] + 0x8f0ccc92) << 10 | d
                >>> 22));
        c = d
                + (((c += (a ^ (d | ~b)) + words[10] + 0xffeff47d) << 15 | c
                >>> 17));
        b = c
                + (((b += (d ^ (c | ~a)) + words[1] + 0x85845dd1) << 21 | b
                >>> 11));
        a = b
                + (((a += (c ^ (b | ~d)) + words[8] + 0x6fa87e4f) << 6 | a
                >>> 26));
        d = a
                + (((d += (b ^ (a | ~c)) + words[15] + 0xfe2ce6e0) << 10 | d
                >>> 22));
        c = d
                + (((c += (a ^ (d | ~b)) + words[6] + 0xa3014314) << 15 | c
                >>> 17));
        b = c
                + (((b += (d ^ (c | ~a)) + words[13] + 0x4e0811a1) << 21 | b
                >>> 11));
        a = b
                + (((a += (c ^ (b | ~d)) + words[4] + 0xf7537e82) << 6 | a
                >>> 26));
        d = a
                + (((d += (b ^ (a | ~c)) + words[11] + 0xbd3af235) << 10 | d
                >>> 22));
        c = d
                + (((c += (a ^ (d | ~b)) + words[2] + 0x2ad7d2bb) << 15 | c
                >>> 17));
        b = c
                + (((b += (d ^ (c | ~a)) + words[9] + 0xeb86d391) << 21 | b
                >>> 11));
        // The block's result is added to, not stored over, the previous state, so each block
        // builds on all earlier ones. int addition wraps modulo 2 to the 32nd, as this arithmetic
        // needs.
        context.state[0] += a;
        context.state[1] += b;
        context.state[2] += c;
        context.state[3] += d;
        System.gc();
    }

    /**
     * Appends len bytes, read from the start of data, to the context. Full 64-byte blocks are
     * passed to transform, and any remainder is kept in context.buffer.
     */
    private final void update(Md5Context context, byte[] data, int ofs, int len) {
        digest = null;
        // A len larger than the array is cut to the array length, so the copy loops cannot run
        // past the end.
        if (len > data.length) {
            len = data.length;
        }
        // The number of bytes already waiting in the buffer, which is the running count mod 64. It
        // must be read before count is raised.
        int index = (int) (context.count & 0x3f);
        context.count += len;
        // The free space left in the buffer. For example, with 10 bytes waiting and len 100,
        // partLen is 54: those 54 bytes complete the buffered block, i then starts at 54, and 54 +
        // 63 < 100 fails. So the last 46 bytes go to the buffer at index 0.
        int partLen = 64 - index;
        int i = 0;
        if (len >= partLen) {
            int[] words = new int[16];
            // A partly filled buffer is topped up and transformed first. An empty buffer, where
            // partLen is 64, skips that step, and partLen becomes 0 so whole blocks are read
            // straight from data.
            if (partLen != 64) {
                for (i = 0; i < partLen; i++) {
                    context.buffer[i + index] = data[i];
                }

                transform(context, context.buffer, 0, words);
            } else {
                partLen = 0;
            }

            // The loop runs only while a full 64 bytes remain from i onward.
            for (i = partLen; i + 63 < len; i += 64) {
                transform(context, data, i, words);
            }

            // After at least one block is transformed, the buffer counts as empty, so leftovers
            // are stored from its start.
            index = 0;
        }

        // Stores the tail, fewer than 64 bytes in all, after whatever the buffer already holds.
        if (i < len) {
            int start = i;
            for (; i < len; i++) {
                context.buffer[index + i - start] = data[i];
            }
        }
    }

    /**
     * Writes the first length / 4 words as little-endian bytes. length must be a multiple of 4 and
     * no more than 4 * words.length: 16 for the state and 8 for the two length words.
     */
    private static final byte[] encodeWords(int[] words, int length) {
        byte[] out = new byte[length];
        for (int i = 0, j = 0; j < length; i++, j += 4) {
            out[j] = (byte) words[i]; //Little endian.
            out[j + 1] = (byte) (words[i] >>> 8);
            out[j + 2] = (byte) (words[i] >>> 16);
            out[j + 3] = (byte) (words[i] >>> 24);
        }
        return out;
    }

    /**
     * With a null array no data is fed, so state stays the context built by the field initializer
     * and the digest is that of empty input.
     */
    public Md5Digest(byte[] array) {
        if (array != null) {
            state = new Md5Context();
            update(state, array, 0, array.length);
        }
    }

    /**
     * Synchronized so that two callers do not both finish and cache a result at once. Each call
     * returns a new byte array built from the cached context.
     */
    public final synchronized byte[] digest() {
        if (digest == null) {
            // Padding goes into this separate context, so digest does not feed padding through
            // state.
            Md5Context context = new Md5Context(state);
            int[] bits = new int[2];
            long count = context.count;
            // The message length in bits, split into two 32-bit words. count << 3 gives the low
            // word, and count >> 29 gives the bits that shifted out of it. For a 3-byte input
            // these are 24 and 0.
            bits[0] = (int) (count << 3);
            bits[1] = (int) (count >> 29);
            byte[] sizeByte = encodeWords(bits, 8);
            int index = (int) (context.count & 0x3FL);
            // Pads until the byte count is 56 mod 64, which leaves room for the 8 length bytes.
            // For example, index 3 gives 53 pad bytes and a 64-byte total. Index 60 gives 60 pad
            // bytes, because 120 - 60 is 60, and a 128-byte total, which adds one extra block.
            int padLen = (index < 56) ? (56 - index) : (120 - index);
            update(context, padding, 0, padLen);
            // The length bytes are appended after the padding has been counted, so the final
            // update ends exactly on a block edge and flushes the last block.
            update(context, sizeByte, 0, 8);
            digest = context;
        }
        return encodeWords(digest.state, 16);
    }

    /**
     * Two characters per byte, high nibble first; for example, the byte 0xAB becomes "ab".
     */
    public static final String toHex(byte[] byteData) {
        char[] hexString = new char[byteData.length << 1];
        int i = 0;
        for (int j = 0; j < byteData.length; j++) {
            // The byte is promoted to a sign-extended int; masking with 0x0F after the shift keeps
            // only the high nibble, so negative bytes still index 0 to 15.
            hexString[i++] = hexDigits[byteData[j] >>> 4 & 0x0F];
            hexString[i++] = hexDigits[byteData[j] & 0x0F];
        }
        return new String(hexString);
    }
}
