package midlet;

public final class ContactRecord2 {
   public byte kind;
   public byte version;
   public byte subVersion;
   public short widthHint;
   public short heightHint;
   public String nickname;
   public String city;
   public String note;
   public long timestamp;
   public byte flagA;
   public byte flagB;
   public byte flagC;
   public byte flagD;
   public byte flagE;
   public byte flagF;
   public String title;
   public String author;
   public String subject;
   public int crc;
   public String tag;
   public byte[] payload;
   public byte[][] blocksA;
   public byte[][] blocksB;
   public NearbyUser[] entries;

   public ContactRecord2() {
   }

   public ContactRecord2(byte[] data, int offset) {
      this.version = ByteCodec2.readByte(data, offset);
      offset++;
      this.subVersion = ByteCodec2.readByte(data, offset);
      offset++;
      this.widthHint = ByteCodec3.readShort(data, offset);
      offset += 2;
      this.heightHint = ByteCodec3.readShort(data, offset);
      offset += 2;
      String timestampText = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += timestampText.length() + 1;
      this.timestamp = AppSettings.parsePhone(timestampText);
      this.flagA = ByteCodec2.readByte(data, offset);
      ++offset;
      this.flagB = ByteCodec2.readByte(data, offset);
      ++offset;
      this.flagC = ByteCodec2.readByte(data, offset);
      ++offset;
      this.flagD = ByteCodec2.readByte(data, offset);
      ++offset;
      this.flagE = ByteCodec2.readByte(data, offset);
      ++offset;
      this.flagF = ByteCodec2.readByte(data, offset);
      ++offset;
      this.title = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.title.length() + 1;
      this.author = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.author.length() + 1;
      this.subject = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.subject.length() + 1;
      this.crc = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      this.tag = StringCodec.readStringWithCharset(data, offset, 0, null);
      offset += this.tag.length() + 1;
      int length = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      if(length < 0) {
         throw new IllegalArgumentException();
      }

      if(length <= 51200) {
         this.payload = new byte[length];
         System.arraycopy(data, offset, this.payload, 0, length);
      } else {
         this.crc = 0;
         this.payload = new byte[0];
      }

      offset += length;
      length = LittleEndianBytes.readInt(data, offset);
      offset += 4;
      if(length < 0 || length > data.length - offset) {
         throw new IllegalArgumentException();
      }

      ReadLength readLength = new ReadLength();
      this.entries = new NearbyUser[length];

      for(int i = 0; i < length; ++i) {
         this.entries[i] = new NearbyUser(data, offset, readLength);
         offset += readLength.length;
      }

   }

   public final byte[] toBytes() {
      String timestampText = String.valueOf(this.timestamp);
      int size = 31 + MessageBlock.encodedLength(this.nickname, this.city, this.note);
      size += timestampText.length() + 1;
      size += this.title.length() + 1;
      size += this.author.length() + 1;
      size += this.subject.length() + 1;
      size += this.tag.length() + 1;
      size += this.payload.length;

      int i;
      for(i = 0; i < this.blocksA.length; ++i) {
         size += this.blocksA[i].length;
      }

      for(i = 0; i < this.blocksB.length; ++i) {
         size += this.blocksB[i].length;
      }

      byte[] result = new byte[size];
      ShortRecord.writeValue(result, 0, (short)0);
      int offset = 2 + MessageBlock.writeStrings(result, 2, this.nickname, this.city, this.note);
      offset += ByteCodec2.writeByte(result, offset, this.kind);
      offset += ByteCodec2.writeByte(result, offset, this.version);
      offset += ByteCodec2.writeByte(result, offset, this.subVersion);
      offset += ByteCodec3.writeShort(result, offset, this.widthHint);
      offset += ByteCodec3.writeShort(result, offset, this.heightHint);
      offset += StringCodec.writeStringWithCharset(result, offset, timestampText, null);
      offset += ByteCodec2.writeByte(result, offset, this.flagA);
      offset += ByteCodec2.writeByte(result, offset, this.flagB);
      offset += ByteCodec2.writeByte(result, offset, this.flagC);
      offset += ByteCodec2.writeByte(result, offset, this.flagD);
      offset += ByteCodec2.writeByte(result, offset, this.flagE);
      offset += ByteCodec2.writeByte(result, offset, this.flagF);
      offset += StringCodec.writeStringWithCharset(result, offset, this.title, null);
      offset += StringCodec.writeStringWithCharset(result, offset, this.author, null);
      offset += StringCodec.writeStringWithCharset(result, offset, this.subject, null);
      offset += LittleEndianBytes.writeInt(result, offset, this.crc);
      offset += StringCodec.writeStringWithCharset(result, offset, this.tag, null);
      offset += LittleEndianBytes.writeInt(result, offset, this.payload.length);
      System.arraycopy(this.payload, 0, result, offset, this.payload.length);
      offset += this.payload.length;
      offset += LittleEndianBytes.writeInt(result, offset, this.blocksA.length);

      byte[] block;
      for(i = 0; i < this.blocksA.length; ++i) {
         block = this.blocksA[i];
         System.arraycopy(block, 0, result, offset, block.length);
         offset += block.length;
      }

      offset += LittleEndianBytes.writeInt(result, offset, this.blocksB.length);

      for(i = 0; i < this.blocksB.length; ++i) {
         block = this.blocksB[i];
         System.arraycopy(block, 0, result, offset, block.length);
         offset += block.length;
      }

      return result;
   }
}
