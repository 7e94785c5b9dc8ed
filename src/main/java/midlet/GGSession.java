/*
 * Runs a binary chat-protocol session. connect and setPrivateMode both go through startConnection,
 * which either opens a socket on a new thread or sends a status packet. When no server address is
 * set, run looks one up through StatusRequest and then connects on port 8074. The transport
 * callbacks onConnect, onOpened, onData and onClosed drive the session, and getReadLength tells
 * how many bytes to read next. On login success the session sends SyncBatcher batches, starts a
 * two-minute PollTask timer and starts a DispatchThread that receives message, record and
 * item-list packets. On close the state falls back to 1 or 21, and a ReconnectTask may run five
 * seconds later.
 */
package midlet;

import java.util.Timer;
import java.util.Vector;

/**
 * Drives one protocol session over a SocketWorker. Incoming data alternates between an 8-byte
 * header and a body. state and pendingState hold paired codes (1/21, 2/4, 3/5, 20/22), and the
 * description decides which code of a pair is used.
 */
public final class GGSession implements Runnable, Transport {
    /**
     * Created on login success and cancelled in onClosed.
     */
    private Timer pingTimer;
    private SocketWorker socket;
    private SessionListener listener;
    private String description;
    /**
     * True from a successful onOpened until onClosed, and it decides whether onClosed reports a
     * disconnect.
     */
    private boolean connected;
    private boolean privateMode;
    private boolean reconnectAllowed;
    /**
     * Copied from reconnectAllowed by onConnect and setReconnectAllowed. It is cleared on a move
     * to 1 or 21 and on packet types 9, 11 and 13. scheduleReconnect retries only while it is
     * true.
     */
    private boolean reconnectEnabled;
    /**
     * Set after a socket opens successfully, so a later failed open schedules a retry. A direct
     * connect clears it, so the first failed attempt of a fresh connect is not retried.
     */
    private boolean reconnectPending;
    private String serverAddress;

    private String proxyHost;
    private String appMsgUrl;
    private String appMsgHost;
    private String clientName;
    private final Vector pendingQueue;
    private DispatchThread dispatcher;
    /**
     * Flips on every onData call. True means the next chunk is the 8-byte header; false means it
     * is the body, whose length packetHeader's second value gives.
     */
    private boolean expectingHeader;
    private IntPair packetHeader;
    /**
     * Holds the current status code, which is 1 or 21 when disconnected. sendMessage and
     * setPrivateMode read it through baseState.
     */
    private byte state;
    /**
     * Holds the state to enter once a change completes. It goes into the login packet, becomes
     * state on login success and is the retry target after a failed open. onClosed also checks it
     * for 21.
     */
    private byte pendingState;
    /**
     * Collects type 16 bodies across packets until LineReader reports status 6.
     */
    private LineReader userListReader;

    public GGSession(SessionListener listener) {
        // Base state 1 counts as not connected, so sendMessage refuses to send while in it.
        this.state = 1;
        this.proxyHost = "mobileproxy.gadu-gadu.pl:1080";
        this.appMsgUrl = "http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0";
        this.appMsgHost = "appmsg.gadu-gadu.pl";
        this.clientName = "Sowa's GGProtocol";
        this.pendingQueue = new Vector();
        this.expectingHeader = true;
        this.listener = listener;
        this.socket = new SocketWorker(this);
    }

    public final void setServerAddress(String address) {
        this.serverAddress = address;
    }

    /**
     * Targets 1/21 send a status packet and schedule DisconnectTask after 300 ms. Any other target
     * opens a socket on a new thread if the session is in 1/21, and otherwise only sends the
     * status change.
     */
    private void startConnection(byte targetState, String description, boolean viaReconnect) {
        // pendingState is resolved here, but the switch tests the raw targetState, so both 1 and
        // 21 take the disconnect path whatever the description.
        pendingState = resolveConnectState(targetState, description);
        this.description = description;
        switch (targetState) {
            case 1:
            case 21:
                // Clearing this first keeps onClosed from scheduling a reconnect after this
                // deliberate disconnect.
                reconnectEnabled = false;
                sendPacket(StatusRequest.buildStatusPacket(targetState, description, privateMode));
                state = pendingState;

                Timer timer = new Timer();
                // DisconnectTask runs on its own Timer 300 ms after the status packet is handed to
                // the socket.
                timer.schedule(new DisconnectTask(this), 300);
                return;
            default:
                switch (state) {
                    case 1:
                    case 21:
                        // Calls through connectWithFlag pass viaReconnect true and keep
                        // reconnectPending, so repeated failed opens keep retrying.
                        if (!viaReconnect) {
                            reconnectPending = false;
                        }
                        // run connects in the background. pendingState and description are applied
                        // later, when the type 1 challenge is answered.
                        new Thread(this).start();
                        return;
                    default:
                        // When already connected, a status packet alone changes the state and no
                        // new socket is opened.
                        sendPacket(StatusRequest.buildStatusPacket(targetState, description, privateMode));
                        state = pendingState;
                        return;
                }
        }
    }

    public final void connect(byte status, String description) {
        startConnection(status, description, false);
    }

    public final String getDescription() {
        return description;
    }

    public final byte getCurrentState() {
        return this.state;
    }

    public final void run() {
        // A missing address triggers the gateway lookup, and a found address is kept for later
        // runs.
        if (this.serverAddress == null || this.serverAddress.length() == 0) {
            String gatewayAddress = this.fetchGatewayAddress();
            if (gatewayAddress == null) {
                // A failed lookup is reported as a failed open, so onOpened's retry rule still
                // applies.
                onOpened(false);
                return;
            }
            serverAddress = gatewayAddress;
        }
        this.socket.setPort(8074);
        this.socket.connect(this.serverAddress);
    }

    private void sendPacket(byte[] buf) {
        socket.send(buf);
    }

    /**
     * Layout: 8-byte header (type 11, body length 13 + text length), then recipient at 8,
     * sequence at 12, class at 16 and the text from 20. Windows-1250 is single-byte, so the
     * character count equals the encoded size. Example: a 5-character text gives a 26-byte
     * buffer with a declared body of 18.
     */
    public final boolean sendMessage(int recipient, String text, int sequence) {
        // Refused in states 1 and 21: it returns false and builds no packet. Sequence 0 selects
        // class 40 instead of 8.
        if (baseState(state) == 1) {
            return false;
        }
        int messageClass = 8;
        if (sequence == 0) {
            messageClass = 40;
        }
        byte[] reqBuffer = new byte[21 + text.length()];
        IntPair.writePair(reqBuffer, 0, 11, 13 + text.length());
        LittleEndianBytes.writeInt(reqBuffer, 8, recipient);
        LittleEndianBytes.writeInt(reqBuffer, 12, sequence);
        LittleEndianBytes.writeInt(reqBuffer, 16, messageClass);
        StringCodec.writeStringWithCharset(reqBuffer, 20, text, "Windows-1250");
        sendPacket(reqBuffer);
        return true;
    }

    public final void onData(byte[] data) {
        // The header call only stores the header. The body call resets expectingHeader before the
        // switch, so even a throwing handler leaves the parser expecting a header.
        if (expectingHeader) {
            expectingHeader = false;
            packetHeader = new IntPair(data);
            return;
        }
        expectingHeader = true;
        switch (packetHeader.getFirst()) {
            case 5: { // 0x0005
                // The ack body holds three ints, and the first and the third go to onMessageAck.
                TripleInt triple = new TripleInt(data, 0);
                this.listener.onMessageAck(triple.first, triple.third);
            }
            return;
            case 7: { // 0x0007
                AppController.instance.log("GGServer: Pong");
            }
            return;
            case 9: { // 0x0009
                // Login failure. Reconnect is disabled before the socket stops, so
                // scheduleReconnect declines if onClosed follows.
                reconnectEnabled = false;
                this.socket.stop();
                this.listener.onLoginFailed();
            }
            return;
            case 11:
            case 13: { // 0x000d
                // Server disconnect. As with type 9, reconnect is disabled first, and state goes
                // straight to 1 or 21 according to the description.
                reconnectEnabled = false;
                this.socket.stop();
                state = resolveConnectState((byte) 1, description);
                MainController.instance.log("Received GG_DISCONNECTING");
            }
            return;
            case 10: { // 0x000a
                ResponseHeader response = new ResponseHeader(data, 0);

                // Only setMessageAcks(true) sets this bit (1028 = 0x404, while 4 lacks 0x400).
                // When it is set, a 12-byte type 0x46 packet carrying the message's sequence
                // is sent before the response is posted.
                if (((RequestBuilder.features & 0x400) != 0)) {
                    int sequence = response.sequence;
                    byte[] reqBuffer = new byte[12];
                    IntPair.writePair(reqBuffer, 0, 0x0046, 4);
                    LittleEndianBytes.writeInt(reqBuffer, 8, sequence);
                    this.sendPacket(reqBuffer);
                }

                this.dispatcher.post(response);
            }
            return;
            case 14: { // 0x000e
                this.listener.onProfile(new ProfileData(data, 0));
            }
            return;
            case 20:
            case 53: { // 0x0035
                // This case is the only place that creates dispatcher. Cases 10, 54 and 55
                // assume it exists.
                state = this.pendingState;

                // listener.onLoggedIn's result is split by SyncBatcher, and every batch is sent
                // before the ping timer and the dispatcher start.
                SyncBatcher batcher = new SyncBatcher(this.listener.onLoggedIn());
                while (batcher.hasMore()) {
                    sendPacket(batcher.nextBatch());
                }

                pingTimer = new Timer();
                // The first ping comes after 120 s and then every 120 s, until onClosed cancels
                // it.
                pingTimer.schedule(new PollTask(this), 120000, 120000);

                this.dispatcher = new DispatchThread(this);
                this.dispatcher.start();
            }
            return;
            case 16: { // 0x0010
                if (userListReader == null) {
                    userListReader = new LineReader();
                }
                userListReader.feed(data, 0);
                // Only at status 6 are the lines delivered and the reader dropped, so the next
                // type 16 packet starts a new list.
                if (userListReader.status == 6) {
                    this.listener.onUserList(userListReader.getLines());
                    this.userListReader = null;
                }
            }
            return;
            case 54: { // 0x0036
                this.dispatcher.post(new RecordEntry(data, 0));
            }
            return;
            case 55: { // 0x0037
                ItemList itemList = new ItemList(data, 0);
                this.dispatcher.post(itemList.items);
            }
            return;
            case 1: { // 0x0001
                // Type 1 carries the login challenge. Its body feeds a StringHasher, and the hash
                // of the account password goes into the login packet with pendingState,
                // description and privateMode.
                StringHasher hash = new StringHasher(data, 0);
                NumberedName account = this.listener.getAccount();
                // A null or empty password is hashed as "X".
                String password = account.name == null || account.name.length() == 0 ? "X" : account.name;
                byte[] request = RequestBuilder.buildLogin(account.id, hash.computeHash(password), pendingState, description, privateMode);
                sendPacket(request);
            }
            return;
            default: {
                // Unknown types are only logged, in hex, and their bodies are discarded.
                AppController.instance.log("GG Received packet type: 0x" + Integer.toHexString(packetHeader.getFirst()));
            }
            return;
        }
    }

    public final void onConnect() {
        AppController.instance.log("GGclientSocketOpening");
        // Reconnection is armed only once a socket attempt starts, from the reconnectAllowed
        // setting.
        reconnectEnabled = reconnectAllowed;
        listener.onConnecting();
    }

    public final void onOpened(boolean isOpened) {
        AppController.instance.log("GGclientSocketConnectoinOpened: " + isOpened);
        connected = isOpened;
        // On success only reconnectPending is set, and login continues when the type 1 packet
        // arrives.
        if (!connected) {
            listener.onConnectFailed();
            if (reconnectPending) {
                scheduleReconnect(pendingState);
                return;
            }

            AppController.instance.log("Not reconnecting(1)");
            return;
        }
        reconnectPending = true;
    }

    public final void onClosed() {
        AppController.instance.log("GGclientSocketConnectoinClosed");

        byte oldState = state;
        // oldState keeps the state before the close and becomes the reconnect target. Example: a
        // close in state 4 with pendingState 4 sets state 1 and retries with 4.
        if (pendingState == 21) {
            state = 21;
        } else {
            state = 1;
        }

        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }

        // Before login OK there is no dispatcher, so the disconnect is reported directly.
        if (connected) {
            if (dispatcher != null) {
                dispatcher.post(new Object());
            } else {
                listener.onDisconnected();
            }
        }

        connected = false;
        // The dispatcher is shut down after the disconnect is posted, and the field is cleared so
        // that the next login creates a new one.
        if (dispatcher != null) {
            dispatcher.shutdown();
            dispatcher = null;
        }
        scheduleReconnect(oldState);
    }

    private void scheduleReconnect(byte state) {
        if (!reconnectEnabled) {
            AppController.instance.log("Not reconnecting");
            return;
        }
        AppController.instance.log("Reconnecting in 5 seconds...");
        // Each call makes its own Timer, and ReconnectTask gets the state to restore.
        new Timer().schedule(new ReconnectTask(this, state), 5000);
    }

    public final int getReadLength() {
        // Returns 8 for a header and otherwise the body length. A zero-length body is dispatched
        // here with an empty array, which flips expectingHeader back, so 8 is returned for the
        // next header. 0 is returned only when a body is expected but no header has been parsed.
        if (expectingHeader) {
            return 8;
        }
        if (packetHeader == null) {
            return 0;
        }
        if (packetHeader.getSecond() == 0) {
            onData(new byte[0]);
            return 8;
        }
        return packetHeader.getSecond();
    }

    public final void requestUserList() {
        byte[] packet = new byte[9];
        // Sends a type 22 packet whose one-byte body holds 2.
        IntPair.writePair(packet, 0, 22, 1);
        LittleEndianBytes.writeByte(packet, 8, 2);
        StringCodec.writeStringWithCharset(packet, 9, null, "Windows-1250");
        sendPacket(packet);
    }

    public final void addNotify(int uin) {
        // Both notify methods use code 3 and differ only in the add or remove flag passed to
        // buildNotify.
        byte[] data = RequestBuilder.buildNotify(uin, (byte) 3, true);
        sendPacket(data);
    }

    public final void removeNotify(int uin) {
        byte[] data = RequestBuilder.buildNotify(uin, (byte) 3, false);
        sendPacket(data);
    }

    public final String fetchGatewayAddress() {
        StatusRequest request = new StatusRequest(this.proxyHost, this.appMsgUrl, this.appMsgHost, this.clientName);
        return request.fetchServerAddress();
    }

    public final void setPrivateMode(boolean privateMode) {
        // Does nothing when the flag is unchanged. When connected, it resends the current state so
        // that the new flag takes effect.
        if (this.privateMode == privateMode) {
            return;
        }
        this.privateMode = privateMode;
        if (baseState(state) != 1) {
            startConnection(state, description, false);
        }
    }

    public final void setProxyHost(String host) {
        this.proxyHost = host;
    }

    public final void setAppMsgUrl(String url) {
        this.appMsgUrl = url;
    }

    public final void setAppMsgHost(String host) {
        this.appMsgHost = host;
    }

    public final void setClientName(String name) {
        this.clientName = name;
    }

    static int applyFlag(byte status, boolean privateMode) {
        if (privateMode) {
            // Example: status 2 with privateMode becomes 0x8002, which is 32770.
            return status | 0x8000;
        }
        return status;
    }

    public final void sendFmNumber(int uin) {
        final String fmNumber = String.valueOf(uin);
        // The declared body length is the buffer size minus the 8-byte header. Example: uin 12345
        // gives a 28-byte buffer declaring a body of 20.
        byte[] data = new byte[15 + 8 + fmNumber.length()];
        IntPair.writePair(data, 0, 20, data.length - 8);
        LittleEndianBytes.writeByte(data, 8, 3);

        // 0x00000001 FmNumber xxxxxxxxxxxxxxxxx
        LittleEndianBytes.writeInt(data, 9, 1);
        int offset = 9 + 4;
        // offset advances by the count writeStringWithCharset returns, so the number follows the
        // name directly.
        offset += StringCodec.writeStringWithCharset(data, offset, "FmNumber", null);
        StringCodec.writeStringWithCharset(data, offset, fmNumber, null);
        sendPacket(data);
    }

    public final void setReconnectAllowed(boolean allowed) {
        reconnectAllowed = allowed;
        // Takes effect at once as well as on the next onConnect.
        reconnectEnabled = reconnectAllowed;
    }

    public static void setMessageAcks(boolean acks) {
        if (acks) {
            RequestBuilder.features = 1028;
        } else {
            RequestBuilder.features = 4;
        }
    }

    /**
     * Maps either code of a pair to its lower code when the description is null or empty, and to
     * its higher code otherwise. For example, 4 with "" gives 2, and 2 with "123" gives 4. Unknown
     * codes pass through unchanged.
     */
    public static byte resolveConnectState(byte status, String description) {
        switch (status) {
            case 2:
            case 4:
                return (description == null || description.length() == 0) ? (byte) 2 : (byte) 4;
            case 3:
            case 5:
                return (description == null || description.length() == 0) ? (byte) 3 : (byte) 5;
            case 20:
            case 22:
                return (description == null || description.length() == 0) ? (byte) 20 : (byte) 22;
            case 1:
            case 21:
                return (description == null || description.length() == 0) ? (byte) 1 : (byte) 21;
            default:
                return status;
        }
    }

    /**
     * Collapses either code of a pair to its lower code, ignoring the description, so callers can
     * compare against 1, 2, 3 or 20.
     */
    public static byte baseState(byte status) {
        switch (status) {
            case 2:
            case 4:
                return (byte) 2;
            case 3:
            case 5:
                return (byte) 3;
            case 20:
            case 22:
                return (byte) 20;
            case 1:
            case 21:
                return (byte) 1;
            default:
                return status;
        }
    }

    /**
     * These static bridges give other classes of the package access to private members.
     */
    static void sendPacketOf(GGSession session, byte[] data) {
        session.sendPacket(data);
    }

    static Vector getPendingQueue(GGSession session) {
        return session.pendingQueue;
    }

    static SessionListener getListener(GGSession session) {
        return session.listener;
    }

    static byte getPendingState(GGSession session) {
        return session.pendingState;
    }

    static SocketWorker getSocket(GGSession session) {
        return session.socket;
    }

    static byte getStateOf(GGSession session) {
        return session.state;
    }

    static String getDescriptionOf(GGSession session) {
        return session.description;
    }

    static void connectWithFlag(GGSession session, byte status, String description, boolean flag) {
        // Passes viaReconnect true, so reconnectPending is kept.
        session.startConnection(status, description, true);
    }
}
