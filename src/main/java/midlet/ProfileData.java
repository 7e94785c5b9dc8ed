/*
 * Parses a profile from a byte payload as a run of name and value strings, keeping only the fields
 * it recognises.
 */
package midlet;

public final class ProfileData {
    public int fmNumber;
    public String firstName = "";
    public String nickname = "";
    public int birthYear;
    public String city = "";

    ProfileData(byte[] payload, int startIndex) {
        // Skips one byte and then four more before the first field name. The list ends at an empty
        // name or at the end of the payload.
        int offset = startIndex + 1 + 4;

        while (offset < payload.length) {
            // Names are lower-cased before matching, and values are read as Windows-1250. Each
            // offset advances by the string length plus one terminator byte.
            String field = StringCodec.readStringWithCharset(payload, offset, 0, null).toLowerCase();
            if (field.length() == 0) {
                return;
            }

            offset += field.length() + 1;
            String value = StringCodec.readStringWithCharset(payload, offset, 0, "Windows-1250");
            offset += value.length() + 1;

            if (field.equals("fmnumber")) {
                // Unlike birthyear, a non-numeric fmnumber is not caught, so it ends parsing with
                // a NumberFormatException.
                this.fmNumber = Integer.parseInt(value);
            } else if (field.equals("firstname")) {
                this.firstName = value;
            } else if (field.equals("nickname")) {
                this.nickname = value;
            } else if (field.equals("birthyear")) {
                try {
                    this.birthYear = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
            } else if (field.equals("city")) {
                this.city = value;
            } else if (field.equals("gender")) {
                try {
                    Byte.parseByte(value);
                } catch (NumberFormatException ignored) {
                }
            }
        }

    }
}
