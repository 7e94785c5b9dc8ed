/*
 * Reads and writes zero-terminated strings in byte arrays, using ISO-8859-2 when no charset is
 * given. Reading stops at the first zero byte or at the given length, where a length of 0 means no
 * limit short of the array's end. Writing copies the encoded bytes and adds a zero terminator when
 * there is room. When the platform lacks the charset, both directions fall back to hand-written
 * single-byte tables for Polish letters: one for Windows-1250 and one for any other charset name.
 */
package midlet;

import java.io.UnsupportedEncodingException;

public abstract class StringCodec {
    /**
     * Fallback decoder for readStringWithCharset when a charset other than Windows-1250 is
     * unsupported. It walks from offset using the same stopping rules as readStringWithCharset and
     * maps each listed byte to a Polish letter.
     */
    private static String decodeAltPolish(byte[] b, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        // With length 0 the second test is always true, so only a zero byte or the array's end
        // stops the walk. With offset 2 and length 3, indices 2, 3 and 4 are visited.
        for (int i = offset; i < b.length
                && (i < offset + length || length == 0); i++) {
            if (b[i] == 0) {
                break;
            } else if (b[i] == (byte) 0xa1) {
                sb.append('Ą');
            } else if (b[i] == (byte) 0xb1) {
                sb.append('ą');
            } else if (b[i] == (byte) 0xc6) {
                sb.append('Ć');
            } else if (b[i] == (byte) 0xe6) {
                sb.append('ć');
            } else if (b[i] == (byte) 0xca) {
                sb.append('Ę');
            } else if (b[i] == (byte) 0xea) {
                sb.append('ę');
            } else if (b[i] == (byte) 0xa3) {
                sb.append('Ł');
            } else if (b[i] == (byte) 0xb3) {
                sb.append('ł');
            } else if (b[i] == (byte) 0xd1) {
                sb.append('Ń');
            } else if (b[i] == (byte) 0xf1) {
                sb.append('ń');
            } else if (b[i] == (byte) 0xd3) {
                sb.append('Ó');
            } else if (b[i] == (byte) 0xf3) {
                sb.append('ó');
            } else if (b[i] == (byte) 0xa6) {
                sb.append('Ś');
            } else if (b[i] == (byte) 0xb6) {
                sb.append('ś');
            } else if (b[i] == (byte) 0xac) {
                sb.append('Ź');
            } else if (b[i] == (byte) 0xbc) {
                sb.append('ź');
            } else if (b[i] == (byte) 0xaf) {
                sb.append('Ż');
            } else if (b[i] == (byte) 0xbf) {
                sb.append('ż');
            } else {
                // Any byte not listed is cast directly to a char.
                sb.append((char) b[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Fallback decoder used when Windows-1250 itself is unsupported. It walks the bytes the same
     * way as decodeAltPolish, but six letters, the upper and lower forms of Ą, Ś and Ź, come from
     * different byte values.
     */
    private static String decodeLegacyPolish(byte[] b, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < b.length
                && (i < offset + length || length == 0); i++) {
            if (b[i] == 0) {
                break;
            } else if (b[i] == (byte) 0xa5) {
                sb.append('Ą');
            } else if (b[i] == (byte) 0xb9) {
                sb.append('ą');
            } else if (b[i] == (byte) 0xc6) {
                sb.append('Ć');
            } else if (b[i] == (byte) 0xe6) {
                sb.append('ć');
            } else if (b[i] == (byte) 0xca) {
                sb.append('Ę');
            } else if (b[i] == (byte) 0xea) {
                sb.append('ę');
            } else if (b[i] == (byte) 0xa3) {
                sb.append('Ł');
            } else if (b[i] == (byte) 0xb3) {
                sb.append('ł');
            } else if (b[i] == (byte) 0xd1) {
                sb.append('Ń');
            } else if (b[i] == (byte) 0xf1) {
                sb.append('ń');
            } else if (b[i] == (byte) 0xd3) {
                sb.append('Ó');
            } else if (b[i] == (byte) 0xf3) {
                sb.append('ó');
            } else if (b[i] == (byte) 0x8c) {
                sb.append('Ś');
            } else if (b[i] == (byte) 0x9c) {
                sb.append('ś');
            } else if (b[i] == (byte) 0x8f) {
                sb.append('Ź');
            } else if (b[i] == (byte) 0x9f) {
                sb.append('ź');
            } else if (b[i] == (byte) 0xaf) {
                sb.append('Ż');
            } else if (b[i] == (byte) 0xbf) {
                sb.append('ż');
            } else {
                sb.append((char) b[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Reads up to the first zero byte or the array's end, in the default charset.
     */
    public static String readString(byte[] b, int offset) {
        return readStringWithCharset(b, offset, 0, null);
    }

    public static String readStringWithCharset(byte[] b, int offset,
            int length, String charset) {
        // The bounds check applies only when a length is given. Example: with a 10-byte array,
        // offset 8 and length 4 give 12 > 10 and throw. With length 0 the array's end is the
        // limit.
        if (length != 0
                && offset + length > b.length) {
            throw new ArrayIndexOutOfBoundsException("SString.read()");
        }

        if (charset == null) {
            charset = "ISO-8859-2";
        }

        String s;
        try {
            // Returns the bytes before the first zero inside the range. Example: for b = {5, 6, 0,
            // 7}, offset 0 and length 0, a zero is found at index 2, so two bytes are decoded.
            for (int i = offset; i < b.length
                    && (i < offset + length || length == 0); i++) {
                if (b[i] == 0) {
                    return new String(b, offset, i - offset, charset);
                }
            }

            // No zero was found: length 0 decodes the rest of the array, and any other length
            // decodes exactly that many bytes.
            if (length == 0) {
                s = new String(b, offset, b.length - offset, charset);
            } else {
                s = new String(b, offset, length, charset);
            }
        } catch (UnsupportedEncodingException e) {
            // Any of the String constructions above can fail this way. The fallback decoders scan
            // again from offset and also stop at a zero byte, so the result follows the same
            // terminator rule.
            if (charset.equalsIgnoreCase("Windows-1250")) {
                s = decodeLegacyPolish(b, offset, length);
            } else {
                s = decodeAltPolish(b, offset, length);
            }
        }
        return s;
    }

    /**
     * Writes in the default charset and returns the same count as writeStringWithCharset.
     */
    public static int writeString(byte[] b, int offset, String string) {
        return writeStringWithCharset(b, offset, string, null);
    }

    /**
     * Returns the encoded length plus one, whether or not the terminator fit. The caller must
     * leave room, because System.arraycopy throws when the encoded bytes do not fit after offset.
     */
    public static int writeStringWithCharset(byte[] b, int offset,
            String string, String charset) {
        // A null string writes a single zero byte and returns 1. At or past the end of the array
        // nothing is written and 0 is returned.
        if (string == null) {
            if (offset < b.length) {
                b[offset] = 0;
                return 1;
            } else {
                return 0;
            }
        }

        if (charset == null) {
            charset = "ISO-8859-2";
        }

        try {
            byte[] str = string.getBytes(charset);
            System.arraycopy(str, 0, b, offset, str.length);
            // Example: 3 encoded bytes at offset 2 in a 10-byte array fill indices 2 to 4 and put
            // the zero at 5, returning 4. In a 5-byte array, 5 is not greater than 5, so no zero
            // is written, but 4 is still returned.
            if (b.length > offset + str.length) {
                b[offset + str.length] = 0;
            }
            return str.length + 1;
        } catch (UnsupportedEncodingException e) {
            // The platform lacks the charset, so Polish letters are mapped by hand, one byte per
            // character. Any other character takes the first byte of its default encoding.
            if (charset.equalsIgnoreCase("Windows-1250")) {
                // Character i goes to index offset + i, so each character takes exactly one byte
                // and the count is string.length() + 1. Nothing checks the array size first, so a
                // string too long for b throws.
                for (int i = 0; i < string.length(); i++) {
                    if (string.charAt(i) == (char) 0x0104) {
                        b[i + offset] = (byte) 0xa5;
                    } else if (string.charAt(i) == (char) 0x0105) {
                        b[i + offset] = (byte) 0xb9;
                    } else if (string.charAt(i) == (char) 0x0106) {
                        b[i + offset] = (byte) 0xc6;
                    } else if (string.charAt(i) == (char) 0x0107) {
                        b[i + offset] = (byte) 0xe6;
                    } else if (string.charAt(i) == (char) 0x0118) {
                        b[i + offset] = (byte) 0xca;
                    } else if (string.charAt(i) == (char) 0x0119) {
                        b[i + offset] = (byte) 0xea;
                    } else if (string.charAt(i) == (char) 0x0141) {
                        b[i + offset] = (byte) 0xa3;
                    } else if (string.charAt(i) == (char) 0x0142) {
                        b[i + offset] = (byte) 0xb3;
                    } else if (string.charAt(i) == (char) 0x0143) {
                        b[i + offset] = (byte) 0xd1;
                    } else if (string.charAt(i) == (char) 0x0144) {
                        b[i + offset] = (byte) 0xf1;
                    } else if (string.charAt(i) == (char) 0x00d3) {
                        b[i + offset] = (byte) 0xd3;
                    } else if (string.charAt(i) == (char) 0x00f3) {
                        b[i + offset] = (byte) 0xf3;
                    } else if (string.charAt(i) == (char) 0x015a) {
                        b[i + offset] = (byte) 0x8c;
                    } else if (string.charAt(i) == (char) 0x015b) {
                        b[i + offset] = (byte) 0x9c;
                    } else if (string.charAt(i) == (char) 0x0179) {
                        b[i + offset] = (byte) 0x8f;
                    } else if (string.charAt(i) == (char) 0x017a) {
                        b[i + offset] = (byte) 0x9f;
                    } else if (string.charAt(i) == (char) 0x017b) {
                        b[i + offset] = (byte) 0xaf;
                    } else if (string.charAt(i) == (char) 0x017c) {
                        b[i + offset] = (byte) 0xbf;
                    } else {
                        b[i + offset] = string.substring(i, i + 1).getBytes()[0];
                    }
                }
                // The terminator is written only if it fits, the same rule as in the charset path.
                if (b.length > offset + string.length()) {
                    b[offset + string.length()] = 0;
                }
                return string.length() + 1;
            } else {
                // Every charset name other than Windows-1250 uses this second table. The layout,
                // terminator and count are the same as the branch above.
                for (int i = 0; i < string.length(); i++) {
                    if (string.charAt(i) == (char) 0x0104) {
                        b[i + offset] = (byte) 0xa1;
                    } else if (string.charAt(i) == (char) 0x0105) {
                        b[i + offset] = (byte) 0xb1;
                    } else if (string.charAt(i) == (char) 0x0106) {
                        b[i + offset] = (byte) 0xc6;
                    } else if (string.charAt(i) == (char) 0x0107) {
                        b[i + offset] = (byte) 0xe6;
                    } else if (string.charAt(i) == (char) 0x0118) {
                        b[i + offset] = (byte) 0xca;
                    } else if (string.charAt(i) == (char) 0x0119) {
                        b[i + offset] = (byte) 0xea;
                    } else if (string.charAt(i) == (char) 0x0141) {
                        b[i + offset] = (byte) 0xa3;
                    } else if (string.charAt(i) == (char) 0x0142) {
                        b[i + offset] = (byte) 0xb3;
                    } else if (string.charAt(i) == (char) 0x0143) {
                        b[i + offset] = (byte) 0xd1;
                    } else if (string.charAt(i) == (char) 0x0144) {
                        b[i + offset] = (byte) 0xf1;
                    } else if (string.charAt(i) == (char) 0x00d3) {
                        b[i + offset] = (byte) 0xd3;
                    } else if (string.charAt(i) == (char) 0x00f3) {
                        b[i + offset] = (byte) 0xf3;
                    } else if (string.charAt(i) == (char) 0x015a) {
                        b[i + offset] = (byte) 0xa6;
                    } else if (string.charAt(i) == (char) 0x015b) {
                        b[i + offset] = (byte) 0xb6;
                    } else if (string.charAt(i) == (char) 0x0179) {
                        b[i + offset] = (byte) 0xac;
                    } else if (string.charAt(i) == (char) 0x017a) {
                        b[i + offset] = (byte) 0xbc;
                    } else if (string.charAt(i) == (char) 0x017b) {
                        b[i + offset] = (byte) 0xaf;
                    } else if (string.charAt(i) == (char) 0x017c) {
                        b[i + offset] = (byte) 0xbf;
                    } else {
                        b[i + offset] = string.substring(i, i + 1).getBytes()[0];
                    }
                }
                if (b.length > offset + string.length()) {
                    b[offset + string.length()] = 0;
                }
                return string.length() + 1;
            }
        }
    }

    /**
     * Returns the bare encoded bytes with no terminator. When the charset is unsupported, it uses
     * the platform's default encoding rather than the Polish tables.
     */
    public static byte[] toBytes(String s, String charset) {
        if (charset == null) {
            charset = "ISO-8859-2";
        }

        byte[] b;
        try {
            b = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        return b;
    }
}
