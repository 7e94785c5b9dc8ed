/*
 * Decodes three count-prefixed little-endian lists in sequence from one buffer: zero-terminated
 * property strings, ad records and nearby users. A single running offset carries through all
 * three, so each section begins exactly where the previous one ended.
 */
package midlet;

public final class PacketTable {
   public String[] properties;
   public CacheRecord[] ads;
   public NearbyUser[] users;

   public PacketTable(byte[] data, int offset) {
      int count = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      this.properties = new String[count];

      int i;
      for(i = 0; i < count; ++i) {
         this.properties[i] = StringCodec.readStringWithCharset(data, offset, 0, null);
         offset += this.properties[i].length() + 1;
      }

      count = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      this.ads = new CacheRecord[count];

      for(i = 0; i < count; ++i) {
         CacheRecord ad = new CacheRecord();
         ad.name = StringCodec.readStringWithCharset(data, offset, 0, null);
         offset += ad.name.length() + 1;
         ad.flags = LittleEndianBytes.readByte(data, offset);
         ++offset;
         ad.kind = LittleEndianBytes.readByte(data, offset);
         ++offset;
         ad.length = LittleEndianBytes.readInt(data, offset);
         offset += 4;
         // Ad bodies are not copied: each record keeps the whole buffer plus the start of its
         // body, so the buffer must stay unchanged while the ads are in use.
         ad.data = data;
         ad.start = offset;
         offset += ad.length;
         this.ads[i] = ad;
      }

      count = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      ReadLength readLength = new ReadLength();
      this.users = new NearbyUser[count];

      for(i = 0; i < count; ++i) {
         // NearbyUser reports its consumed size in the shared ReadLength, which moves the offset
         // to the next user.
         this.users[i] = new NearbyUser(data, offset, readLength);
         offset += readLength.length;
      }

   }
}
