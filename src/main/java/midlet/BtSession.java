/*
 * Runs one Bluetooth exchange with a peer over a client whose Runnable is started on a new thread
 * by the constructor. nextLength reports how many bytes to read next and onData receives them,
 * alternating between a 6-byte header and the body it announces. The header type picks the reply:
 * type 3 ends the session, type 2 carries a packet that is checked, handed to the protocol and
 * answered, and type 0 asks for this device's profile, which is sent back. The done flag set by
 * these branches makes nextLength return 0 so reading stops.
 */
package midlet;

public final class BtSession implements DataHandler {
    private AppController context;
    private ServiceSearchManager searchManager;
    private BluetoothClient client;
    /**
     * Starts true so that the first chunk read is parsed as a header.
     */
    private boolean expectHeader = true;
    private short messageType;
    private int packetLength;
    private String senderId;
    /**
     * Once true, nextLength returns 0 and no further chunk is requested.
     */
    private boolean done = false;

    public BtSession(BluetoothClient client, AppController controller, ServiceSearchManager serviceManager) {
        this.client = client;
        this.context = controller;
        this.searchManager = serviceManager;
        // The handler is registered before the thread starts, so the first callback already
        // reaches this session.
        client.setHandler(this);
        new Thread(client).start();
    }

    /**
     * A zero-length body is never read: onData(null) handles it directly, then 0 is returned if
     * that ended the session, or 6 for the next header. Example: a header of type 3 with length 0
     * gives 6 first; on the next call onData(null) sets done and 0 is returned.
     */
    public final int nextLength(BluetoothClient client) {
        if (this.done) {
            return 0;
        }
        if (this.expectHeader) {
            return 6;
        }
        if (this.packetLength == 0) {
            this.onData(null);
            if (this.done) {
                return 0;
            }
            return 6;
        }
        return this.packetLength;
    }

    // Chunks alternate: a header chunk first, then the body it describes.
    public final void onData(byte[] chunk) {
        if (this.expectHeader) {
            // The header's type selects the body branch below. Its length is the body length
            // nextLength returns.
            PacketHeader header = new PacketHeader(chunk, 0);
            this.messageType = header.getType();
            this.packetLength = header.getLength();
            this.expectHeader = false;
            return;
        }
        this.expectHeader = true;
        if (chunk != null) {
            // Every body starts with the sender id string; with a null chunk the id from the
            // previous body is kept.
            this.senderId = StringCodec.readStringWithCharset(chunk, 0, 0, null);
        }

        switch (this.messageType) {
            case 3:
                this.done = true;
                break;
            case 2: {
                // The packet starts after the sender id and its one-byte terminator.
                Packet packet = new Packet(chunk, this.senderId.length() + 1);
                byte[] payload = null;
                int status;
                // Only a packet addressed to this device is processed; any other gets
                // status 1.
                if (packet.recipient.equals(this.context.settings.getDeviceAddress())) {
                    status = 0;
                    this.searchManager.devices.update(this.senderId, packet.url);
                    this.context.userList.getOrCreate(this.senderId, packet.displayName, true);
                    payload = this.context.protocol.handlePacket(this.senderId, packet.payload);
                } else {
                    status = 1;
                }

                byte[] response;
                // A null protocol reply ends the session with a short status packet. A non-null
                // one is wrapped in a full packet and the session stays open, and since
                // expectHeader is already true, the next read is a header.
                if (payload == null) {
                    this.done = true;
                    response = AuthPacket.encode(this.context.settings.getDeviceAddress(), (short) status);
                } else {
                    this.done = false;
                    response = Packet.encode(this.context.settings.getDeviceAddress(), this.searchManager.getLocalAddress(), this.context.settings.getDisplayName(), this.senderId, payload);
                }

                this.send(response);
                break;
            }
            case 0: {
                String address = this.context.settings.getDeviceAddress();
                String displayName = this.context.settings.getDisplayName();
                boolean male = this.context.settings.isMale();
                byte birthDay = this.context.settings.getBirthDay();
                byte birthMonth = this.context.settings.getBirthMonth();
                short birthYear = this.context.settings.getBirthYear();
                short height = this.context.settings.getHeight();
                long codedPhone = this.context.settings.getPhoneCode();
                byte contactGoal = this.context.settings.getGoals();
                byte eyeColor = this.context.settings.getEyeColor();
                byte hairColor = this.context.settings.getHairColor();
                byte education = this.context.settings.getEducation();
                byte moduleFlags = this.context.settings.getOptions();
                String description = this.context.settings.getDescription();
                // url and clickUrl are always sent empty, so each adds only its terminator byte.
                String url = "";
                String clickUrl = "";
                String interests = this.context.settings.getTextOfType((byte) 1);
                String imageUrl = this.context.settings.getTextOfType((byte) 4);
                int imageLength = this.context.settings.getImageVersion();
                // Gender is written as 1 for male and 2 otherwise, as the last of the six flag
                // bytes.
                int genderFlags = male ? 1 : 2;

                // The 6-byte header plus 24 bytes of fixed fields: birth day and month, two shorts, one
                // long, six flag bytes and a trailing int. Each string adds its length plus a
                // terminator, counting one byte per character. Example: address "ab", name "x" and
                // all other strings empty give 30 + 3 + 2 + 5 = 40.
                int totalEstimate = 30 + address.length() + 1
                        + displayName.length() + 1
                        + description.length() + 1
                        + url.length() + 1
                        + clickUrl.length() + 1
                        + interests.length() + 1
                        + imageUrl.length() + 1;

                byte[] payload = new byte[totalEstimate];
                int pos = 0;
                // The header's length field is the buffer size minus the header's own 6 bytes.
                pos += PacketHeader.write(payload, pos, (short) 1, address, payload.length - 6);
                pos += LittleEndianBytes.writeByte(payload, pos, birthDay);
                pos += LittleEndianBytes.writeByte(payload, pos, birthMonth);
                pos += LittleEndianBytes.writeShort(payload, pos, birthYear);
                pos += LittleEndianBytes.writeShort(payload, pos, height);
                pos += LittleEndianBytes.writeLong(payload, pos, codedPhone);
                pos += LittleEndianBytes.writeByte(payload, pos, contactGoal);
                pos += LittleEndianBytes.writeByte(payload, pos, eyeColor);
                pos += LittleEndianBytes.writeByte(payload, pos, hairColor);
                pos += LittleEndianBytes.writeByte(payload, pos, education);
                pos += LittleEndianBytes.writeByte(payload, pos, moduleFlags);
                pos += LittleEndianBytes.writeByte(payload, pos, genderFlags);
                pos += StringCodec.writeStringWithCharset(payload, pos, displayName, null);
                pos += StringCodec.writeStringWithCharset(payload, pos, description, null);
                pos += StringCodec.writeStringWithCharset(payload, pos, url, null);
                pos += StringCodec.writeStringWithCharset(payload, pos, clickUrl, null);
                pos += StringCodec.writeStringWithCharset(payload, pos, interests, null);
                pos += StringCodec.writeStringWithCharset(payload, pos, imageUrl, null);
                // The image version int closes the body, so its returned size is not added to pos.
                LittleEndianBytes.writeInt(payload, pos, imageLength);

                // A profile reply always ends the session.
                this.done = true;
                this.send(payload);
            }
        }

    }

    /**
     * Only logs; done and the other session fields are left as they are.
     */
    public final void onDisconnected() {
        this.context.log("btClient Disconnected");
    }

    private boolean send(byte[] message) {
        return this.client.send(message);
    }
}
