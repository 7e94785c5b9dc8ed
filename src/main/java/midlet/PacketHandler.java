package midlet;

public final class PacketHandler {
   private ServiceSearchManager transport;
   private AppController state;

   public PacketHandler(AppController state) {
      this.state = state;
      this.transport = new ServiceSearchManager(state);
   }

   public final byte[] handlePacket(String address, byte[] data) {
      ShortRecord packetType;
      switch((packetType = new ShortRecord(data, 0)).value) {
      case 0:
         Header header = new Header(data, 2);
         this.state.receiveMessage(address, header.text, header.type, System.currentTimeMillis());
         break;
      case 1:
         int imageLength = this.state.settings.getImageVersion();
         byte[] image;
         if((image = this.state.settings.getImageData()) != null && imageLength != 0) {
            byte[] reply = new byte[6 + image.length];
            int replyType = 2;
            int offset = 0;
            System.arraycopy(image, 0, reply, (offset += LittleEndianBytes.writeShort(reply, 0, (short)replyType)) + LittleEndianBytes.writeInt(reply, offset, imageLength), image.length);
            return reply;
         }
         break;
      case 2:
         Frame frame = new Frame(data, 2);
         UserProfile2 profile;
         if((profile = this.state.userList.findByName(address)) != null) {
            profile.setImage(frame.type, frame.payload);
         }
         break;
      default:
         break;
      }

      return null;
   }

   public final boolean sendMessage(String address, boolean flag, byte type, String text, int sequence) {
      ServiceSearchManager transport = this.transport;
      boolean flagSet = true;
      byte[] packet = new byte[5 + text.length()];
      LittleEndianBytes.writeShort(packet, 0, (short)0);
      BitUtils.setBit(packet, 2, 0, flagSet);
      LittleEndianBytes.writeByte(packet, 3, type);
      StringCodec.writeStringWithCharset(packet, 4, text, null);
      return transport.deliver(address, packet, sequence, text);
   }

   public final void sendAck(String address) {
      ServiceSearchManager transport = this.transport;
      ++this.state.sequence;
      int packetType = 1;
      byte[] packet;
      LittleEndianBytes.writeShort(packet = new byte[4], 0, (short)packetType);
      int sequence = this.state.sequence;
      transport.deliver(address, packet, sequence, (String)null);
   }

   public final void stop() {
      this.transport.refreshRecords();
   }

   public final void start() {
      try {
         this.transport.sendSettings();
      } catch (Throwable e) {
      }
   }

   public final void pause() {
      this.transport.startSearch();
   }

   public final void resume() {
      this.transport.scheduleTimeout();
   }

   public final void reset() {
      this.transport.cancelTimer();
   }

   public final void cancel() {
      this.transport.requestStop();
   }
}
