/*
 * Parses a record of three little-endian ints (version, data size, entry count) followed by that
 * many NearbyUser entries. It also sizes and writes the login, password and version strings.
 */
package midlet;

public class MessageBlock {

   int version;
   int dataSize;
   NearbyUser[] entries;

   public MessageBlock(byte[] array, int offset) 
   {
      this.version = LittleEndianBytes.readInt(array, offset);
      offset += 4;
      this.dataSize = LittleEndianBytes.readInt(array, offset);
      offset += 4;
      int arraySize = LittleEndianBytes.readInt(array, offset);
      offset += 4;
      // The count is capped by the bytes left: for a 20-byte array read from offset 0, the limit
      // after the 12-byte header is 8.
      if (arraySize < 0 || arraySize > array.length - offset)
         throw new IllegalArgumentException("invalid entry count: " + arraySize);
      ReadLength readLength = new ReadLength();
      this.entries = new NearbyUser[arraySize];
      for (int i = 0; i < arraySize; i++) {
         this.entries[i] = new NearbyUser(array, offset, readLength);
         // Each entry reports the bytes it consumed through readLength, which moves the offset to
         // the next entry.
         offset += readLength.length;
      }
   }

   public MessageBlock()
   {
   }

   public static int encodedLength(String login, String password, String appVersion) 
   {
      return 3 + login.length() + password.length() + appVersion.length();
   }

   
	public static int writeStrings(byte[] array, int offset, String login,
			String password, String appVersion) {
		int length = 0;
		length += StringCodec.writeStringWithCharset(array, offset, login,
				null);
		length += StringCodec.writeStringWithCharset(array, offset
				+ length, password, null);
		length += StringCodec.writeStringWithCharset(array, offset
				+ length, appVersion, null);

		return length;
	}

}
