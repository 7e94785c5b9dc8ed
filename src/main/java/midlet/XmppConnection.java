/*
 * Maintains one XMPP client session over a plain socket. connect starts a send thread and a reader
 * thread running run. run opens the socket, queues a stream header with a password login, then
 * parses incoming stanzas in processStream and turns them into EventSink callbacks. Every outgoing
 * stanza is built with XmlWriter and passed to enqueue, which appends the bytes to outQueue and
 * notifies lock. Messages carry the custom inspiroTime and inspiroNick fields in both directions.
 */
package midlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class XmppConnection implements Runnable {

    /**
     * The jid must contain the character with code 64: the part before it becomes username and the
     * part after becomes domain, which is also the host when no hostname is given. Without that
     * character, substring(0, -1) throws. The presence priority is set to 10.
     */
    public XmppConnection(String jid, String password, String resource, int prio, String hostname, String port, EventSink listener) {
        stopped = false;
        lock = new Object();
        outQueue = new Vector();
        if (listener == null)
            throw new NullPointerException("InspiroJxaListener cannot be null");
        this.listener = listener;
        int delim = jid.indexOf(64);
        domain = jid.substring(delim + 1);
        this.port = port;
        username = jid.substring(0, delim);
        setPassword(password);
        this.resource = resource;
        priority = 10;
        if (hostname == null || hostname.length() == 0)
            host = domain;
        else
            host = hostname;
    }

    public final void setUsername(String jid) {
        int delim = jid.indexOf(64);
        username = jid.substring(0, delim);
    }

    // The password is sent as the hex form of its digest, xored with 0x9a.
    public final void setPassword(String password) {
        byte data[] = new byte[password.length()];
        StringCodec.writeStringWithCharset(data, 0, password, null);
        Md5Digest digest = new Md5Digest(data);
        byte digestData[] = digest.digest();
        for (int i = 0; i < digestData.length; i++)
            digestData[i] ^= 0x9a;

        this.password = Md5Digest.toHex(digestData);
    }

    /**
     * Data is dropped while no send thread exists. Otherwise it is appended, and lock is notified
     * so that a thread waiting on it wakes.
     */
    private void enqueue(byte data[]) {
        if (sender == null)
            return;
        outQueue.addElement(data);
        synchronized (lock) {
            if (sender == null) {
                return;
            } else {
                lock.notify();
                return;
            }
        }
    }

    /**
     * Runs on the thread started by connect. If opening the socket fails, onCouldNotConnect is
     * called and the thread ends. Otherwise the login is queued and processStream reads until it
     * returns or throws. Exceptions are swallowed, and afterwards connected is cleared, stop is
     * signalled and onDisconnected gets an empty reason.
     */
    public final void run() {
        stopped = false;
        try {
            connection = (StreamConnection) Connector.open((new StringBuffer("socket://")).append(host).append(
                    ":").append(port).toString());
            reader = new XmlReader(connection.openInputStream());
            output = connection.openOutputStream();
            connected = true;
        } catch (Exception e) {
            connected = false;
            listener.onCouldNotConnect(e.getMessage());
            return;
        }
        System.out.println("connected");
        try {
            // The last two endTag calls close query and iq, leaving the stream root open for the
            // rest of the session.
            XmlWriter xml = new XmlWriter();
            xml.startTag("stream:stream");
            xml.attribute("to", domain);
            xml.attribute("xmlns", "jabber:client");
            xml.attribute("xmlns:stream", "http://etherx.jabber.org/streams");
            xml.startTag("iq");
            xml.attribute("type", "set");
            xml.attribute("id", "auth");
            xml.startTag("query");
            xml.attribute("xmlns", "jabber:iq:auth");
            xml.startTag("username");
            xml.text(username);
            xml.endTag();
            xml.startTag("password");
            xml.text(password);
            xml.endTag();
            xml.startTag("resource");
            xml.text(resource);
            xml.endTag();
            xml.endTag();
            xml.endTag();
            enqueue(xml.toBytes());
            processStream();
        } catch (Exception exception) {
        }
        connected = false;
        signalStop();
        listener.onDisconnected("");
        return;
    }

    /**
     * Queues a lone end tag from a fresh writer, then signals the send side to stop.
     */
    public final void closeStream() {
        XmlWriter xml = new XmlWriter();
        xml.endTag();
        enqueue(xml.toBytes());
        signalStop();
    }

    /**
     * Returns false without queuing when not connected.
     */
    public final boolean sendMessage(String recipient, String nick, long time, String body) {
        if (!connected)
            return false;
        XmlWriter xml = new XmlWriter();
        xml.startTag("message");
        xml.attribute("type", "chat");
        xml.attribute("to", recipient);
        xml.attribute("inspiroTime", String.valueOf(time));
        xml.startTag("inspiroNick");
        xml.text(nick);
        xml.endTag();
        xml.startTag("body");
        xml.text(body);
        xml.endTag();
        xml.endTag();
        enqueue(xml.toBytes());
        return true;
    }

    private void sendPresence(String to, String type, String show, String status, int priority) {
        XmlWriter xml = new XmlWriter();
        xml.startTag("presence");
        if (priority != 0) {
            xml.startTag("priority");
            xml.text(Integer.toString(priority));
            xml.endTag();
        }
        xml.endTag();
        enqueue(xml.toBytes());
    }

    /**
     * Sends one roster set with a group child for each element of groups. A null groups adds none.
     */
    public final void addRosterItem(String jid, String name, Enumeration groups, String subscription) {
        XmlWriter xml = new XmlWriter();
        xml.startTag("iq");
        xml.attribute("type", "set");
        xml.attribute("id", "roster");
        xml.startTag("query");
        xml.attribute("xmlns", "jabber:iq:roster");
        xml.startTag("item");
        xml.attribute("jid", jid);
        xml.attribute("name", name);
        xml.attribute("subscription", subscription);
        while (groups != null && groups.hasMoreElements()) {
            xml.startTag("group");
            xml.text((String) groups.nextElement());
            xml.endTag();
        }
        xml.endTag();
        xml.endTag();
        xml.endTag();
        enqueue(xml.toBytes());
    }

    /**
     * The first next call consumes the stream root, so the loop sees top-level stanzas. Each pass
     * reads one stanza start and dispatches on its name: message, presence and iq are parsed, and
     * anything else is skipped whole. The loop ends when connected is false, the reader is gone,
     * or the next event is anything other than 2, the value after which a name and attributes are
     * read.
     */
    private void processStream()
            throws IOException {
        reader.next();
        stream:
        while (true) {
            if (!connected || reader == null || reader.next() != 2)
                return;
            String eventName;
            if ((eventName = reader.getName()).equals("message")) {
                String from = reader.getAttribute("from");
                String nick = null;
                long timestamp = 0L;
                // A missing or non-numeric inspiroTime leaves timestamp at 0, because
                // Long.parseLong also throws NumberFormatException for null.
                try {
                    timestamp = Long.parseLong(reader.getAttribute("inspiroTime"));
                } catch (NumberFormatException e) {
                }
                String body = null;
                boolean failed = false;
                // The text of body and inspiroNick is kept. Other children are skipped, and an
                // error child marks the message as failed.
                while (reader.next() == 2) {
                    String name;
                    if ((name = reader.getName()).equals("body")) {
                        body = readText();
                        continue;
                    }
                    if (name.equals("inspiroNick")) {
                        nick = readText();
                        continue;
                    }
                    skipElement();
                    if (name.equals("error"))
                        failed = true;
                }
                // Everything from the first slash on is dropped, so a from of a/b gives a.
                String peer = from.indexOf('/') == -1 ? from : from.substring(0, from.indexOf('/'));
                if (!failed) {
                    listener.onChatMessage(peer, nick, timestamp, body);
                    continue;
                }
                // A failed message is reported as an unconfirmed ack keyed by the body's hashCode,
                // or by 0 when there is no body.
                listener.onMessageAck(false, peer, body != null ? body.hashCode() : 0);
                continue;
            }
            if (eventName.equals("presence")) {
                String from = reader.getAttribute("from");
                String type = reader.getAttribute("type");
                String status = "";
                String show = "";
                while (reader.next() == 2) {
                    String name;
                    if ((name = reader.getName()).equals("status"))
                        status = readText();
                    else if (name.equals("show"))
                        show = readText();
                    else
                        skipElement();
                }

                // No type means an available presence with its show and status. unsubscribed and
                // error both count as an unsubscribe, and unavailable becomes a presence with show
                // na. Other types are ignored.
                if (type == null) {
                    listener.onPresence(from, show, status);
                    continue;
                }
                if (type.equals("unsubscribed") || type.equals("error")) {
                    listener.onUnsubscribe(from);
                    continue;
                }
                if (type.equals("subscribe"))
                    listener.onSubscribe(from);
                else if (type.equals("unavailable"))
                    listener.onPresence(from, "na", status);
                continue;
            }
            if (eventName.equals("iq")) {
                String type = reader.getAttribute("type");
                String id = reader.getAttribute("id");
                String from = reader.getAttribute("from");
                // Each error child calls onAuthFailed with code and text joined, so code 401 and
                // text x give 401: x, and the stream is closed. Other children are consumed with
                // readText.
                if (type.equals("error")) {
                    while (reader.next() == 2) {
                        if (reader.getName().equals("error")) {
                            String code = reader.getAttribute("code");
                            listener.onAuthFailed((new StringBuffer(String.valueOf(code))).append(": ").append(
                                    readText()).toString());
                            closeStream();
                            continue;
                        }
                        readText();
                    }
                    continue;
                }
                // The binding result is read up to its closing iq. The jid text inside sets
                // resource to everything after its first slash. Authentication is then reported
                // and a presence is queued before the outer loop resumes.
                if (type.equals("result") && id != null && id.equals("res_binding")) {
                    System.out.println("Authorized");
                    while (true) {
                        reader.next();
                        String name;
                        if ((name = reader.getName()) != null) {
                            if (reader.getEventType() == 2 && name.equals("jid")) {
                                reader.next();
                                String jid = reader.getText();
                                resource = jid.substring(jid.indexOf('/') + 1);
                                continue;
                            }
                            if (name.equals("iq")) {
                                listener.onAuthenticated(resource);
                                sendPresence(null, null, null, null, priority);
                                continue stream;
                            }
                        }
                    }
                }
                if (type.equals("result") && id != null && id.equals("auth")) {
                    // skip the rest of the auth result up to its closing iq
                    String name;
                    do {
                        reader.next();
                    } while ((name = reader.getName()) == null || !name.equals("iq"));
                    // Both login paths end the same way: the listener receives the resource and a
                    // presence with the priority is queued.
                    listener.onAuthenticated(resource);
                    sendPresence(null, null, null, null, priority);
                    continue;
                }
                while (reader.next() == 2) {
                    if (reader.getName().equals("query")) {
                        // A roster query produces one onContact call per group of each item, or a
                        // single call with an empty group when the item has none. onContactsEnd
                        // follows once the query closes.
                        if (reader.getAttribute("xmlns").equals("jabber:iq:roster")) {
                            while (reader.next() == 2) {
                                if (reader.getName().equals("item")) {
                                    reader.getAttribute("type");
                                    String jid = reader.getAttribute("jid");
                                    String name = reader.getAttribute("name");
                                    String subscription = reader.getAttribute("subscription");
                                    boolean noGroup = true;
                                    while (reader.next() == 2) {
                                        if (reader.getName().equals("group")) {
                                            listener.onContact(jid, name, readText(), subscription);
                                            noGroup = false;
                                            continue;
                                        }
                                        skipElement();
                                    }
                                    if (noGroup)
                                        listener.onContact(jid, name, "", subscription);
                                    continue;
                                }
                                skipElement();
                            }
                            listener.onContactsEnd();
                            continue;
                        }
                        // A version query gets a result addressed back to the sender with the same
                        // id.
                        if (reader.getAttribute("xmlns").equals("jabber:iq:version")) {
                            while (reader.next() == 2)
                                skipElement();
                            XmlWriter xml = new XmlWriter();
                            xml.startTag("iq");
                            xml.attribute("type", "result");
                            xml.attribute("id", id);
                            xml.attribute("to", from);
                            xml.startTag("query");
                            xml.attribute("xmlns", "jabber:iq:version");
                            xml.startTag("name");
                            xml.text("jxa");
                            xml.endTag();
                            xml.startTag("version");
                            xml.text("1.0");
                            xml.endTag();
                            xml.startTag("os");
                            xml.text("J2ME");
                            xml.endTag();
                            xml.endTag();
                            xml.endTag();
                            enqueue(xml.toBytes());
                            continue;
                        }
                        skipElement();
                        continue;
                    }
                    skipElement();
                }
                continue;
            }
            skipElement();
        }
    }

    /**
     * Called with the reader on an element start. It advances to the next event whose name equals
     * that element's, joining the text of events of value 4 on the way, so body containing hi
     * returns hi. A nested child with the same name ends the read early.
     */
    private String readText()
            throws IOException {
        String eventName = reader.getName();
        String text = "";
        int event;
        while (true) {
            event = reader.next();
            if (eventName.equals(reader.getName()))
                break;
            if (event == 4)
                text = text + reader.getText();
        }
        return text;
    }

    /**
     * Called just after an element start. It returns at the first event of value 3 and recurses on
     * each value 2, so nested elements do not end the outer skip.
     */
    private void skipElement()
            throws IOException {
        int event;
        while (true) {
            event = reader.next();
            if (event == 3)
                break;
            if (event == 2)
                skipElement();
        }
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing while the reader thread is alive. The send thread is created before the reader
     * thread, because enqueue drops data while sender is null and run queues the login at once.
     * The queue is cleared first so no stanza left from an earlier session goes out.
     */
    public final void connect() {
        if (thread == null || !thread.isAlive()) {
            stopped = false;
            outQueue.removeAllElements();
            sender = new SendQueueThread(this);
            sender.start();
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * stopped is set before the notify, so a thread woken on lock sees the flag.
     */
    private void signalStop() {
        stopped = true;
        synchronized (lock) {
            if (sender == null) {
                return;
            } else {
                lock.notify();
                return;
            }
        }
    }

    /**
     * These static helpers take the connection as an argument and expose its stop flag, lock,
     * queue and stream to code outside the class.
     */
    static boolean isStopped(XmppConnection c) {
        return c.stopped;
    }

    static Object getLock(XmppConnection c) {
        return c.lock;
    }

    /**
     * Empties the queue, closes the reader, output and socket, and nulls all three. Failures while
     * closing the output or socket are ignored.
     */
    static void cleanup(XmppConnection c) {
        c.outQueue.removeAllElements();
        c.reader.close();
        try {
            c.output.close();
        } catch (Exception exception) {
        }
        try {
            c.connection.close();
        } catch (Exception exception1) {
        }
        c.reader = null;
        c.output = null;
        c.connection = null;
    }

    static void clearSender(XmppConnection c, SendQueueThread t) {
        c.sender = null;
    }

    static Vector getOutQueue(XmppConnection c) {
        return c.outQueue;
    }

    /**
     * Writes and flushes immediately. Any write error is swallowed, so the caller gets no failure
     * signal.
     */
    static void writeBytes(XmppConnection c, byte data[]) {
        try {
            c.output.write(data);
            c.output.flush();
        } catch (Exception exception) {
        }
    }

    private final String domain;
    private final String port;
    private final String host;
    private String username;
    private String password;
    private String resource;
    private final int priority;
    /**
     * Set by run once both streams are open, and cleared when run ends. sendMessage checks it.
     */
    private boolean connected;
    private EventSink listener;
    private XmlReader reader;
    private OutputStream output;
    private StreamConnection connection;
    private SendQueueThread sender;
    private Thread thread;
    private Object lock;
    private boolean stopped;
    private Vector outQueue;


}
