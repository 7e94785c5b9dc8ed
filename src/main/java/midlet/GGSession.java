package midlet;

import java.util.Timer;
import java.util.Vector;

/**
 * Drives one protocol session over a SocketWorker. Incoming data alternates between an 8-byte
 * header and a body. state and pendingState hold paired codes (1/21, 2/4, 3/5, 20/22), and the uin
 * decides which code of a pair is used.
 */
public final class GGSession implements Runnable, Transport {
    private Timer pingTimer;
    private SocketWorker listener;
    private ContactView2 listenerSocket;
    private String uin;
    private boolean connected;
    private boolean privateMode;
    private boolean reconnectAllowed;
    private boolean reconnectEnabled;
    private boolean reconnectPending;
    private String serverAddress;

    private String proxyHost;
    private String appMsgUrl;
    private String appMsgHost;
    private String clientName;
    private final Vector pendingQueue;
    private DispatchThread sessionHandler;
    private boolean expectingHeader;
    private IntPair packetHeader;
    private byte state;
    private byte pendingState;
    private LineReader userListReader;

    public GGSession(ContactView2 logListener) {
        // Base state 1 counts as not connected, so sendLogin refuses to send while in it.
        this.state = 1;
        this.proxyHost = "mobileproxy.gadu-gadu.pl:1080";
        this.appMsgUrl = "http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0";
        this.appMsgHost = "appmsg.gadu-gadu.pl";
        this.clientName = "Sowa's GGProtocol";
        this.pendingQueue = new Vector();
        this.expectingHeader = true;
        this.listenerSocket = logListener;
        this.listener = new SocketWorker(this);
    }

    public final void setServerAddress(String string) {
        this.serverAddress = string;
    }

    /**
     * Targets 1/21 send a status packet and schedule PollTask2 after 300 ms. Any other target
     * opens a socket on a new thread if the session is in 1/21, and otherwise only sends the
     * status change.
     */
    private void startConnection(byte targetState, String targetUin, boolean viaReconnect) {
        pendingState = resolveConnectState(targetState, targetUin);
        this.uin = targetUin;
        switch (targetState) {
            case 1:
            case 21:
                // Cleared before the disconnect so that onClosed does not schedule a reconnect.
                reconnectEnabled = false;
                sendPacket(StatusRequest.buildHeader(targetState, targetUin, privateMode));
                state = pendingState;

                Timer timer = new Timer();
                timer.schedule(new PollTask2(this), 300);
                return;
            default:
                switch (state) {
                    case 1:
                    case 21:
                        // A user-started connect clears reconnectPending, so a failed first open
                        // is not retried. Reconnect-driven calls keep the flag.
                        if (!viaReconnect) {
                            reconnectPending = false;
                        }
                        new Thread(this).start();
                        return;
                    default:
                        sendPacket(StatusRequest.buildHeader(targetState, targetUin, privateMode));
                        state = pendingState;
                        return;
                }
        }
    }

    public final void connect(byte b, String string) {
        startConnection(b, string, false);
    }

    public final String getUin() {
        return uin;
    }

    public final byte getState2() {
        return this.state;
    }

    public final void run() {
        // An empty address triggers a gateway lookup, and the result is kept in serverAddress for
        // later connects. A null result is reported as a failed open.
        if (this.serverAddress == null || this.serverAddress.length() == 0) {
            String gatewayAddress = this.fetchGatewayAddress();
            if (gatewayAddress == null) {
                onOpened(false);
                return;
            }
            serverAddress = gatewayAddress;
        }
        this.listener.setPort(8074);
        this.listener.connect(this.serverAddress);
    }

    private void sendPacket(byte[] buf) {
        listener.send(buf);
    }

    /**
     * Layout: 8-byte header (type 11, body length 13 + password length), then status at 8,
     * sequence at 12, class at 16 and the password from 20. Windows-1250 is single-byte, so the
     * character count equals the encoded size. Example: a 5-character password gives a 26-byte
     * buffer with a declared body of 18.
     */
    public final boolean sendLogin(int myStatus, String password, int sequence) {
        if (baseState(state) == 1) {
            return false;
        }
        int messageClass = 8;
        if (sequence == 0) {
            messageClass = 40;
        }
        byte[] reqBuffer = new byte[21 + password.length()];
        IntPair.writePair(reqBuffer, 0, 11, 13 + password.length());
        LittleEndianBytes.writeInt(reqBuffer, 8, myStatus);
        LittleEndianBytes.writeInt(reqBuffer, 12, sequence);
        LittleEndianBytes.writeInt(reqBuffer, 16, messageClass);
        StringCodec.writeStringWithCharset(reqBuffer, 20, password, "Windows-1250");
        sendPacket(reqBuffer);
        return true;
    }

    /**
     * Calls alternate. The first stores the header, and the next handles the body for that header.
     * The flag is reset before dispatch, so every return leaves the session waiting for a header.
     */
    public final void onData(byte[] data) {
        if (expectingHeader) {
            expectingHeader = false;
            packetHeader = new IntPair(data);
            return;
        }
        expectingHeader = true;
        switch (packetHeader.getFirst()) {
            case 5: { // 0x0005
                TripleInt triple = new TripleInt(data, 0);
                this.listenerSocket.setScroll(triple.first, triple.third);
            }
            return;
            case 7: { // 0x0007
                AppController.instance.log("GGServer: Pong");
            }
            return;
            case 9: { // 0x0009
                reconnectEnabled = false;
                this.listener.stop();
                this.listenerSocket.refresh();
            }
            return;
            case 11:
            case 13: { // 0x000d
                reconnectEnabled = false;
                this.listener.stop();
                state = resolveConnectState((byte) 1, uin);
                MainController.instance.showMessage("Received GG_DISCONNECTING");
            }
            return;
            case 10: { // 0x000a
                ResponseHeader response = new ResponseHeader(data, 0);

                // Only setExtendedFlags(true) sets this bit (1028 = 0x404, while 4 lacks 0x400).
                // When it is set, a 12-byte type 0x46 packet carrying the sender's uin is sent
                // before the response is posted.
                if (((RequestBuilder.retries & 0x400) != 0)) {
                    int peerUin = response.uin;
                    byte[] reqBuffer = new byte[12];
                    IntPair.writePair(reqBuffer, 0, 0x0046, 4);
                    LittleEndianBytes.writeInt(reqBuffer, 8, peerUin);
                    this.sendPacket(reqBuffer);
                }

                this.sessionHandler.post(response);
            }
            return;
            case 14: { // 0x000e
                this.listenerSocket.setHandler(new ProfileData(data, 0));
            }
            return;
            case 20:
            case 53: { // 0x0035
                // This case is the only place that creates sessionHandler. Cases 10, 54 and 55
                // assume it exists.
                state = this.pendingState;

                SyncBatcher batcher = new SyncBatcher(this.listenerSocket.getSelection());
                while (batcher.hasMore()) {
                    sendPacket(batcher.nextBatch());
                }

                pingTimer = new Timer();
                // Ping every 120000 ms (2 minutes), first run after the same delay.
                pingTimer.schedule(new PollTask(this), 120000, 120000);

                this.sessionHandler = new DispatchThread(this);
                this.sessionHandler.start();
            }
            return;
            case 16: { // 0x0010
                // A list can span several packets. The reader accumulates data until status 6,
                // then delivers the lines and is dropped so the next list starts fresh.
                if (userListReader == null) {
                    userListReader = new LineReader();
                }
                userListReader.feed(data, 0);
                if (userListReader.status == 6) {
                    this.listenerSocket.setItems(userListReader.getLines());
                    this.userListReader = null;
                }
            }
            return;
            case 54: { // 0x0036
                this.sessionHandler.post(new RecordEntry(data, 0));
            }
            return;
            case 55: { // 0x0037
                ItemList itemList = new ItemList(data, 0);
                this.sessionHandler.post(itemList.items);
            }
            return;
            case 1: { // 0x0001
                StringHasher hash = new StringHasher(data, 0);
                NumberedName model = this.listenerSocket.getModel();
                // A null or empty model name is hashed as "X".
                String modelName = model.name == null || model.name.length() == 0 ? "X" : model.name;
                byte[] request = RequestBuilder.buildPacket(model.id, hash.computeHash(modelName), pendingState, uin, privateMode);
                sendPacket(request);
            }
            return;
            default: {
                AppController.instance.log("GG Received packet type: 0x" + Integer.toHexString(packetHeader.getFirst()));
            }
            return;
        }
    }

    public final void onConnect() {
        AppController.instance.log("GGclientSocketOpening");
        reconnectEnabled = reconnectAllowed;
        listenerSocket.clear();
    }

    public final void onOpened(boolean isOpened) {
        AppController.instance.log("GGclientSocketConnectoinOpened: " + isOpened);
        connected = isOpened;
        if (!connected) {
            listenerSocket.hide();
            if (reconnectPending) {
                scheduleReconnect(pendingState);
                return;
            }

            AppController.instance.log("Not reconnecting(1)");
            return;
        }
        // Set only after a successful open, so a later failed open schedules a reconnect.
        reconnectPending = true;
    }

    public final void onClosed() {
        AppController.instance.log("GGclientSocketConnectoinClosed");

        // The pre-close state is kept so the reconnect restores it. The live state collapses to 21
        // or 1, depending on pendingState.
        byte oldState = state;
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
            if (sessionHandler != null) {
                sessionHandler.post(new Object());
            } else {
                listenerSocket.show();
            }
        }

        connected = false;
        if (sessionHandler != null) {
            sessionHandler.shutdown();
            sessionHandler = null;
        }
        scheduleReconnect(oldState);
    }

    private void scheduleReconnect(byte state) {
        if (!reconnectEnabled) {
            AppController.instance.log("Not reconnecting");
            return;
        }
        AppController.instance.log("Reconnecting in 5 seconds...");
        // One-shot retry after 5000 ms, restoring the given state.
        new Timer().schedule(new ReconnectTask(this, state), 5000);
    }

    /**
     * Returns how many bytes to read next. 8 means a header, the size IntPair.writePair fills. A
     * zero-length body is dispatched right here with an empty array, and 8 is returned for the
     * following header.
     */
    public final int getState() {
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

    public final void sendNotifyRequest() {
        byte[] answer = new byte[9];
        // Header type 22 with a 1-byte body, which is the byte written at offset 8.
        IntPair.writePair(answer, 0, 22, 1);
        LittleEndianBytes.writeByte(answer, 8, 2);
        StringCodec.writeStringWithCharset(answer, 9, null, "Windows-1250");
        sendPacket(answer);
    }

    public final void sendStatus(int status) {
        byte[] data = RequestBuilder.buildPacket(status, (byte) 3, true);
        sendPacket(data);
    }

    public final void sendStatusNoDescription(int status) {
        byte[] data = RequestBuilder.buildPacket(status, (byte) 3, false);
        sendPacket(data);
    }

    public final String fetchGatewayAddress() {
        StatusRequest request = new StatusRequest(this.proxyHost, this.appMsgUrl, this.appMsgHost, this.clientName);
        return request.fetchStatus();
    }

    /**
     * Does nothing if the mode is unchanged. While connected, the current state is resent so the
     * new mode takes effect.
     */
    public final void setPrivateMode(boolean b) {
        if (this.privateMode == b) {
            return;
        }
        privateMode = b;
        if (baseState(state) != 1) {
            startConnection(state, uin, false);
        }
    }

    public final void setProxyHost(String string) {
        this.proxyHost = string;
    }

    public final void setAppMsgUrl(String string) {
        this.appMsgUrl = string;
    }

    public final void setAppMsgHost(String string) {
        this.appMsgHost = string;
    }

    public final void setClientName(String string) {
        this.clientName = string;
    }

    /**
     * Sets bit 0x8000, e.g. 2 becomes 0x8002. A negative byte sign-extends, so -1 stays -1.
     */
    static int applyFlag(byte v, boolean on) {
        if (on) {
            return v | 0x8000;
        }
        return v;
    }

    public final void sendFmNumber(int i) {
        final String myFmNumber = String.valueOf(i);
        // Size is the 8-byte header, a type byte, a 4-byte count, the 8 characters of "FmNumber"
        // and the digits, plus 2 bytes. Example: 42 gives a 25-byte buffer with a declared body of
        // 17.
        byte[] data = new byte[15 + 8 + myFmNumber.length()];
        IntPair.writePair(data, 0, 20, data.length - 8);
        LittleEndianBytes.writeByte(data, 8, 3);

        // 0x00000001 FmNumber xxxxxxxxxxxxxxxxx
        LittleEndianBytes.writeInt(data, 9, 1);
        int offset = 9 + 4;
        offset += StringCodec.writeStringWithCharset(data, offset, "FmNumber", null);
        StringCodec.writeStringWithCharset(data, offset, myFmNumber, null);
        sendPacket(data);
    }

    public final void setReconnectAllowed(boolean b) {
        reconnectAllowed = b;
        reconnectEnabled = reconnectAllowed;
    }

    public static void setExtendedFlags(boolean extended) {
        if (extended) {
            RequestBuilder.retries = 1028;
        } else {
            RequestBuilder.retries = 4;
        }
    }

    /**
     * Maps either code of a pair to its lower code when the uin is null or empty, and to its
     * higher code otherwise. For example, 4 with "" gives 2, and 2 with "123" gives 4. Unknown
     * codes pass through unchanged.
     */
    public static byte resolveConnectState(byte b, String string) {
        switch (b) {
            case 2:
            case 4:
                return (string == null || string.length() == 0) ? (byte) 2 : (byte) 4;
            case 3:
            case 5:
                return (string == null || string.length() == 0) ? (byte) 3 : (byte) 5;
            case 20:
            case 22:
                return (string == null || string.length() == 0) ? (byte) 20 : (byte) 22;
            case 1:
            case 21:
                return (string == null || string.length() == 0) ? (byte) 1 : (byte) 21;
            default:
                return b;
        }
    }

    /**
     * Collapses either code of a pair to its lower code, ignoring the uin, so callers can compare
     * against 1, 2, 3 or 20.
     */
    public static byte baseState(byte b) {
        switch (b) {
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
                return b;
        }
    }

    static void sendPacketOf(GGSession session, byte[] data) {
        session.sendPacket(data);
    }

    static Vector getPendingQueue(GGSession session) {
        return session.pendingQueue;
    }

    static ContactView2 getListener(GGSession session) {
        return session.listenerSocket;
    }

    static byte getPendingState(GGSession session) {
        return session.pendingState;
    }

    static SocketWorker getSessionHandler(GGSession session) {
        return session.listener;
    }

    static byte getStateOf(GGSession session) {
        return session.state;
    }

    static String getUinOf(GGSession session) {
        return session.uin;
    }

    /**
     * Marks the call as reconnect-driven, so reconnectPending is kept.
     */
    static void connectWithFlag(GGSession session, byte b, String string, boolean flag) {
        session.startConnection(b, string, true);
    }
}
