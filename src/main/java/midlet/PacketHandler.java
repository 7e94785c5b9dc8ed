/*
 * Decodes incoming packets by the short type at offset 0 and builds outgoing ones, leaving
 * delivery, searching and timers to a ServiceSearchManager it creates. Type 0 carries a message
 * passed to AppController, type 1 asks for this device's image, and type 2 carries another user's
 * image.
 */
package midlet;

public final class PacketHandler {
   private ServiceSearchManager transport;
   private AppController app;

   public PacketHandler(AppController app) {
      this.app = app;
      this.transport = new ServiceSearchManager(app);
   }

   public final byte[] handlePacket(String address, byte[] data) {
      switch(new ShortRecord(data, 0).value) {
      case 0:
         Header header = new Header(data, 2);
         this.app.receiveMessage(address, header.text, header.type, System.currentTimeMillis());
         break;
      case 1:
         int imageLength = this.app.settings.getImageVersion();
         byte[] image;
         // A reply is built only when image data exists and the stored version is non-zero. It
         // holds short 2 at offset 0, the version int after it and the image bytes after that,
         // with the 6 extra bytes holding that header.
         if((image = this.app.settings.getImageData()) != null && imageLength != 0) {
            byte[] reply = new byte[6 + image.length];
            int offset = 0;
            System.arraycopy(image, 0, reply, (offset += LittleEndianBytes.writeShort(reply, 0, (short)2)) + LittleEndianBytes.writeInt(reply, offset, imageLength), image.length);
            return reply;
         }
         break;
      case 2:
         Frame frame = new Frame(data, 2);
         NearbyUser profile;
         if((profile = this.app.userList.findByUid(address)) != null) {
            profile.setImage(frame.type, frame.payload);
         }
         break;
      default:
         break;
      }

      // Every case except a built image reply returns null.
      return null;
   }

   public final boolean sendMessage(String address, boolean flag, byte type, String text, int sequence) {
      // Layout: short type 0, a flags byte with bit 0 set, the type byte, then the text from
      // offset 4; the array is 5 + text.length() bytes.
      byte[] packet = new byte[5 + text.length()];
      LittleEndianBytes.writeShort(packet, 0, (short)0);
      BitUtils.setBit(packet, 2, 0, true);
      LittleEndianBytes.writeByte(packet, 3, type);
      StringCodec.writeStringWithCharset(packet, 4, text, null);
      return this.transport.deliver(address, packet, sequence, text);
   }

   public final void requestImage(String address) {
      // Incrementing before use gives each request a new sequence number; the 4-byte packet holds
      // type 1 followed by zeros.
      ++this.app.sequence;
      byte[] packet;
      LittleEndianBytes.writeShort(packet = new byte[4], 0, (short)1);
      this.transport.deliver(address, packet, this.app.sequence, null);
   }

   public final void refreshRecords() {
      this.transport.refreshRecords();
   }

   public final void sendSettings() {
      try {
         this.transport.sendSettings();
      } catch (Throwable e) {
      }
   }

   public final void startSearch() {
      this.transport.startSearch();
   }

   public final void scheduleSearch() {
      this.transport.scheduleSearch();
   }

   public final void cancelTimer() {
      this.transport.cancelTimer();
   }

   public final void requestStop() {
      this.transport.requestStop();
   }
}
