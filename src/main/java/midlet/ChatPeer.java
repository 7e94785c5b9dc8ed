/*
 * Runs one outgoing connection to a peer through a ConnectionThread. deliver hands the data to the
 * shared RequestQueue, which calls start; once the link opens, the pending bytes are sent. Replies
 * are read as a 6-byte header followed by a body of the length the header gives. Each body begins
 * with the sender's name: type 1 carries a profile, type 2 a message that may be answered, and
 * type 3 a result for an entry sent earlier. controller, searchManager and queue are static and
 * shared by every peer, so they must be set before any peer connects.
 */
package midlet;

// Handles messages sending to and receiving from the peer

public final class ChatPeer implements ByteListener {

    public byte kind = 0x00;
    public String username = "";
    private boolean finished;
    private boolean expectingHeader;
    private byte[] pendingData;
    private short packetType;
    private int packetLength;
    private int entryId;
    String key;
    private ConnectionThread connection;
    static AppController controller;
    static ServiceSearchManager searchManager;
    static RequestQueue queue;

    // keeps the part of the url between "//" and the next ':'
    public static String extractHost(String url) {
        int start = url.indexOf('/') + 2;
        return url.substring(start, url.indexOf(':', start));
    }

    public ChatPeer(String url) {
        // This host part is the identity that equals compares.
        key = extractHost(url);
        connection = new ConnectionThread(url, this);
    }

    public final boolean equals(final Object obj) {
        if (!(obj instanceof ChatPeer)) {
            return false;
        }
        try {
            // A null key on the other peer throws and counts as unequal.
            return ((ChatPeer) obj).key.equals(key);
        } catch (final Exception e) {
            return false;
        }
    }

    public final void deliver(final byte[] pendingData, final boolean closeAfterSend, final int entryId, final String text) {
        queue.enqueue(this, pendingData, closeAfterSend, entryId, text);
    }

    /**
     * closeAfterSend presets finished, so the connection closes right after pendingData is sent (see
     * onOpened).
     */
    final void start(byte[] pendingData, boolean closeAfterSend, int entryId) {
        this.entryId = entryId;
        this.pendingData = pendingData;
        finished = closeAfterSend;
        new Thread(connection).start();
    }

    final void close() {
        connection.closeConnection();
    }

    public final void onClosed() {
        controller.log("Client connection closed");
        queue.complete(true);
    }

    /**
     * Returns the size of the next read: 0 once finished, 6 for a header, otherwise the body
     * length from the last header.
     */
    public final int nextLength() {
        if (finished) {
            return 0;
        }
        if (expectingHeader) {
            return 6;
        }
        // Both flags start false, so the first call lands here: onData(null) only sets
        // expectingHeader, and 6 is returned to read a header. A header that announces length 0
        // also lands here, and its body is handled as null.
        if (packetLength == 0) {
            onData(null);
            if (finished) {
                return 0;
            }
            return 6;
        }
        return packetLength;
    }

    public final void onData(byte[] data) {
        if (expectingHeader) {
            PacketHeader header = new PacketHeader(data, 0);
            packetType = header.getType();
            packetLength = header.getLength();
            // The next call to nextLength returns packetLength, so the body is read next.
            expectingHeader = false;
            return;
        }
        // Set before handling so that the next read after any body is a header.
        expectingHeader = true;

        if (data != null) {
            username = StringCodec.readStringWithCharset(data, 0, 0, null);
        }

        if (packetType == 1) {
            finished = true;
            // The profile data starts right after the name, which takes name length + 1 bytes.
            ProfileRecord profile = new ProfileRecord(username, data, username.length() + 1);
            ProfileRecord clients[] = new ProfileRecord[1];
            clients[0] = profile;
            controller.onClientsAvailable(clients);
            return;
        }

        // Type 2 gets a reply only if it is addressed to this device and handlePacket gives one.
        // Otherwise an AuthPacket is sent (status 0 if addressed, 1 if not) and the connection
        // closes.
        if (packetType == 2) {
            Packet receivedPacket = new Packet(data, username.length() + 1);
            byte status = 1;
            byte[] answer = null;
            if (receivedPacket.recipient.equals(controller.settings.getDeviceAddress())) {
                status = 0;
                answer = controller.protocol.handlePacket(username, receivedPacket.payload);
            }
            byte[] reply;
            if (answer == null) {
                finished = true;
                reply = AuthPacket.encode(controller.settings.getDeviceAddress(), status);
            } else {
                // The connection stays open to read the peer's answer to this reply.
                finished = false;
                reply = Packet.encode(controller.settings.getDeviceAddress(), searchManager.getLocalAddress(), controller.settings.getDisplayName(), username, answer);
            }
            connection.sendPacket(reply);
            if (finished) {
                connection.closeConnection();
            }
        } else if (packetType == 3) {
            finished = true;
            AuthPacket response = new AuthPacket(data, username.length() + 1);
            // Result 0 gives the entry status 2; any other value gives status 0.
            if (response.result == 0) {
                controller.updateEntryStatus(entryId, 2);
            } else {
                controller.updateEntryStatus(entryId, 0);
            }
        }
    }

    public final void onOpened(final boolean opened) {
        controller.log(new StringBuffer("Client connection opened: ").append(opened).toString());
        if (opened) {
            connection.sendPacket(pendingData);
            if (finished) {
                connection.closeConnection();
            }
        } else {
            // The queue learns of a failed open here and of a close in onClosed.
            queue.complete(false);
        }
    }

    public final void onOpening() {
        controller.log("Client connection opening");
    }

}
