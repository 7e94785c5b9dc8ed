/*
 * Holds a portal user's profile. The byte-array constructor decodes a little-endian sequence that
 * starts at the birth date and ends with a count-prefixed list of nearby users. toBytes builds a
 * message that starts with a zero short and the login, password hash and app version block, then
 * flags and the same profile fields, and ends with count-prefixed adStats and addresses copied as
 * raw blocks. The users array is filled only by parsing and is never written by toBytes.
 */
package midlet;

public final class PortalProfile {
   public byte flags;
   public byte birthDay;
   public byte birthMonth;
   public short birthYear;
   public short height;
   public String login;
   public String passwordHash;
   public String appVersion;
   public long phone;
   public byte goals;
   public byte eyeColor;
   public byte hairColor;
   public byte education;
   public byte options;
   public byte gender;
   public String displayName;
   public String description;
   public String interests;
   public int photoCrc;
   public String photoExtension;
   public byte[] photo;
   public byte[][] adStats;
   public byte[][] addresses;
   public NearbyUser[] users;

   /**
    * Leaves every field at its default, so displayName, description, interests, photoExtension,
    * photo, adStats and addresses must all be set to non-null values before toBytes dereferences
    * them.
    */
   public PortalProfile() {
   }

   public PortalProfile(byte[] data, int offset) {
      this.birthDay = LittleEndianBytes.readByte(data, offset);
      offset++;
      this.birthMonth = LittleEndianBytes.readByte(data, offset);
      offset++;
      this.birthYear = LittleEndianBytes.readShort(data, offset);
      offset += 2;
      this.height = LittleEndianBytes.readShort(data, offset);
      offset += 2;
      // The phone arrives as zero-terminated text and is converted by AppSettings.parsePhone; as
      // with every string here, the offset moves past its char count plus one terminator byte.
      String phoneText = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += phoneText.length() + 1;
      this.phone = AppSettings.parsePhone(phoneText);
      this.goals = LittleEndianBytes.readByte(data, offset);
      ++offset;
      this.eyeColor = LittleEndianBytes.readByte(data, offset);
      ++offset;
      this.hairColor = LittleEndianBytes.readByte(data, offset);
      ++offset;
      this.education = LittleEndianBytes.readByte(data, offset);
      ++offset;
      this.options = LittleEndianBytes.readByte(data, offset);
      ++offset;
      this.gender = LittleEndianBytes.readByte(data, offset);
      ++offset;
      this.displayName = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.displayName.length() + 1;
      this.description = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.description.length() + 1;
      this.interests = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.interests.length() + 1;
      this.photoCrc = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      this.photoExtension = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.photoExtension.length() + 1;
      int length = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      // A negative photo length is rejected before any allocation or copy.
      if(length < 0) {
         throw new IllegalArgumentException();
      }

      // Photos up to 51200 bytes are copied out. A larger one, say 60000 bytes, is dropped and its
      // CRC is zeroed, but the offset still skips all 60000 bytes, so the user list is read from
      // the right place.
      if(length <= 51200) {
         this.photo = new byte[length];
         System.arraycopy(data, offset, this.photo, 0, length);
      } else {
         this.photoCrc = 0;
         this.photo = new byte[0];
      }

      offset += length;
      length = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      // The user count may not exceed the bytes left in the buffer, which stops a corrupt count
      // from allocating a huge array.
      if(length < 0 || length > data.length - offset) {
         throw new IllegalArgumentException();
      }

      // One ReadLength is reused for all users; each NearbyUser constructor stores in it how many
      // bytes it consumed.
      ReadLength readLength = new ReadLength();
      this.users = new NearbyUser[length];

      for(int i = 0; i < length; ++i) {
         this.users[i] = new NearbyUser(data, offset, readLength);
         offset += readLength.length;
      }

   }

   public final byte[] toBytes() {
      String phoneText = String.valueOf(this.phone);
      // The 31 fixed bytes are the leading short (2); flags, day and month (3); year and height
      // (4); the six single-byte fields (6); photo CRC and photo length (8); and the adStats and
      // addresses counts (8).
      int size = 31 + MessageBlock.encodedLength(this.login, this.passwordHash, this.appVersion);
      size += phoneText.length() + 1;
      size += this.displayName.length() + 1;
      size += this.description.length() + 1;
      size += this.interests.length() + 1;
      size += this.photoExtension.length() + 1;
      size += this.photo.length;

      int i;
      for(i = 0; i < this.adStats.length; ++i) {
         size += this.adStats[i].length;
      }

      for(i = 0; i < this.addresses.length; ++i) {
         size += this.addresses[i].length;
      }

      byte[] result = new byte[size];
      // A leading short of 0 starts this message, and the strings block follows at offset 2.
      ShortRecord.writeValue(result, 0, (short)0);
      int offset = 2 + MessageBlock.writeStrings(result, 2, this.login, this.passwordHash, this.appVersion);
      offset += LittleEndianBytes.writeByte(result, offset, this.flags);
      offset += LittleEndianBytes.writeByte(result, offset, this.birthDay);
      offset += LittleEndianBytes.writeByte(result, offset, this.birthMonth);
      offset += LittleEndianBytes.writeShort(result, offset, this.birthYear);
      offset += LittleEndianBytes.writeShort(result, offset, this.height);
      offset += StringCodec.writeStringWithCharset(result, offset, phoneText, null);
      offset += LittleEndianBytes.writeByte(result, offset, this.goals);
      offset += LittleEndianBytes.writeByte(result, offset, this.eyeColor);
      offset += LittleEndianBytes.writeByte(result, offset, this.hairColor);
      offset += LittleEndianBytes.writeByte(result, offset, this.education);
      offset += LittleEndianBytes.writeByte(result, offset, this.options);
      offset += LittleEndianBytes.writeByte(result, offset, this.gender);
      offset += StringCodec.writeStringWithCharset(result, offset, this.displayName, null);
      offset += StringCodec.writeStringWithCharset(result, offset, this.description, null);
      offset += StringCodec.writeStringWithCharset(result, offset, this.interests, null);
      offset += LittleEndianBytes.writeInt(result, offset, this.photoCrc);
      offset += StringCodec.writeStringWithCharset(result, offset, this.photoExtension, null);
      // The photo is written with its length prefix and without the 51200-byte cap that the
      // constructor applies when reading.
      offset += LittleEndianBytes.writeInt(result, offset, this.photo.length);
      System.arraycopy(this.photo, 0, result, offset, this.photo.length);
      offset += this.photo.length;
      // adStats and addresses are each written as a count followed by their raw bytes, with no
      // length prefix per block.
      offset += LittleEndianBytes.writeInt(result, offset, this.adStats.length);

      byte[] block;
      for(i = 0; i < this.adStats.length; ++i) {
         block = this.adStats[i];
         System.arraycopy(block, 0, result, offset, block.length);
         offset += block.length;
      }

      offset += LittleEndianBytes.writeInt(result, offset, this.addresses.length);

      for(i = 0; i < this.addresses.length; ++i) {
         block = this.addresses[i];
         System.arraycopy(block, 0, result, offset, block.length);
         offset += block.length;
      }

      return result;
   }
}
