/* Stand-in for an SMS centre: MicroEmulator opens sms://<number> through this class (it shadows
 * microemu-jsr-120's no-op); each sent text is logged as "SMS <number> <text>". */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * System property {@code sms.log}: the file the sent messages are appended to (UTF-8, one line
 * each); without it they go to standard output.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // "sms://+48123456789" or "sms://7122:5000": keep the number the messages go to
        address = name.startsWith("sms://") ? name.substring(6) : name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + address);
    }

    public Message newMessage(String type, String to) {
        // Only text messages are accepted here; the JSR 120 MessageConnection interface also
        // defines binary messages, which this stub rejects with IllegalArgumentException instead
        // of creating them.
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException("only text messages: " + type);
        Text m = new Text();
        m.setAddress(to);
        return m;
    }

    public int numberOfSegments(Message msg) {
        String text = ((TextMessage) msg).getPayloadText();
        return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (!(msg instanceof TextMessage))
            throw new IllegalArgumentException("only text messages");
        String to = msg.getAddress();
        if (to != null && to.startsWith("sms://"))
            to = to.substring(6);
        if (to == null || to.length() == 0 || to.startsWith(":"))
            throw new IllegalArgumentException("no recipient");
        String line = "SMS " + to + " " + ((TextMessage) msg).getPayloadText();
        String file = System.getProperty("sms.log");
        if (file == null) {
            System.out.println(line);
            return;
        }
        synchronized (Connection.class) {
            try (PrintStream out = new PrintStream(new FileOutputStream(file, true), true, "UTF-8")) {
                out.println(line);
            }
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("sms: this centre only sends");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        throw new IOException("sms: this centre only sends");
    }

    public void close() throws IOException {
    }

    static final class Text implements TextMessage {
        private String address, text;

        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
