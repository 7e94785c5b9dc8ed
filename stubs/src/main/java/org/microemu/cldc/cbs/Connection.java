/* Stand-in for the network's cell broadcast: MicroEmulator opens cbs://:<channel> through this
 * class; about 2 s after a listener is set, one broadcast with the text of property cbs.text arrives. */
package org.microemu.cldc.cbs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/** System property {@code cbs.text}: the broadcast text; without it nothing is broadcast. */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        throw new IllegalArgumentException("cbs is receive-only");
    }

    public Message newMessage(String type, String to) {
        throw new IllegalArgumentException("cbs is receive-only");
    }

    public int numberOfSegments(Message msg) {
        return 0;
    }

    public void send(Message msg) throws IOException {
        throw new IOException("cbs is receive-only");
    }

    public void setMessageListener(final MessageListener l) throws IOException {
        if (l == null || System.getProperty("cbs.text") == null)
            return;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                if (!closed)
                    l.notifyIncomingMessage(Connection.this);
            }
        }, "cbs broadcast");
        t.setDaemon(true);
        t.start();
    }

    /** Returns the broadcast; with none on the air it waits until the connection is closed. */
    public synchronized Message receive() throws IOException, InterruptedIOException {
        final String text = System.getProperty("cbs.text");
        while (text == null && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (closed)
            throw new IOException("cbs connection closed");
        final Date when = new Date();
        return new TextMessage() {
            public String getAddress() { return address; }
            public void setAddress(String a) { }
            public Date getTimestamp() { return when; }
            public String getPayloadText() { return text; }
            public void setPayloadText(String t) { }
        };
    }

    public synchronized void close() throws IOException {
        closed = true;
        notifyAll();
    }
}
