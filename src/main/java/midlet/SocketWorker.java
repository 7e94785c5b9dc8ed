/*
 * Runs one TCP connection: connect parses host and port, then starts a SenderThread and a reader
 * thread running run. The reader opens the socket, reports the outcome to the Transport listener,
 * and reads frames whose size the listener chooses through getReadLength, passing each full frame
 * to onData. Outgoing byte arrays are queued by send, and the sender is woken through the shared
 * lock. Static accessors expose the flags, lock, queue, stream closing and writing to other
 * package code such as the sender thread.
 */
package midlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketWorker implements Runnable {
    private String host;
    private int port;
    private SocketConnection connection;
    private InputStream input;
    private OutputStream output;
    private Transport listener;
    /**
     * Set by connect and cleared when run ends. While it is true, connect starts no new threads.
     */
    private boolean running;
    /**
     * Set by stop and read through isStopped. connect clears it again for a new connection.
     */
    private boolean stopped;
    /**
     * Byte arrays waiting to be written. connect and closeStreams empty it, so data queued for one
     * connection is not sent on the next.
     */
    private Vector queue;
    private SenderThread writer;
    /**
     * Monitor used only to notify a waiter from stop and send.
     */
    private Object lock;

    public SocketWorker(Transport listener) {
        this.lock = new Object();
        this.listener = listener;
        this.queue = new Vector();
    }

    /**
     * Splits on the first colon: "h:8074" gives host "h" and port 8074, and a host with no colon
     * keeps the port from setPort. A non-numeric port throws before any thread starts. Host and
     * port change even while running, but only a stopped worker opens a new socket with them.
     */
    public final void connect(String host) {
        int colon;
        if ((colon = host.indexOf(':')) == -1) {
            this.host = host;
        } else {
            this.host = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        if (!this.running) {
            this.running = true;
            this.stopped = false;
            this.queue.removeAllElements();
            this.writer = new SenderThread(this);
            this.writer.start();
            new Thread(this).start();
        }
    }

    public final void setPort(final int port) {
        this.port = port;
    }

    public final void stop() {
        // The flag is set before notifying, so a woken waiter already sees it. With no writer
        // there is no one to wake.
        this.stopped = true;
        synchronized (this.lock) {
            if (this.writer == null) {
                return;
            }
            this.lock.notify();
        }
    }

    /**
     * Data sent while there is no writer is dropped. The array is queued before the notify, so a
     * woken writer finds it.
     */
    public final void send(final byte[] array) {
        if (this.writer == null) {
            return;
        }
        this.queue.addElement(array);
        synchronized (this.lock) {
            if (this.writer == null) {
                return;
            }
            this.lock.notify();
        }
    }

    public final void run() {
        // onConnect is called before the socket is opened. onOpened then reports whether opening
        // worked.
        this.listener.onConnect();
        try {
            this.connection = (SocketConnection) Connector.open(new StringBuffer("socket://").append(this.host).append(":").append(this.port).toString());
            // DELAY and KEEPALIVE are both switched off.
            this.connection.setSocketOption(SocketConnection.DELAY, 0);
            this.connection.setSocketOption(SocketConnection.KEEPALIVE, 0);
            this.input = this.connection.openInputStream();
            this.output = this.connection.openOutputStream();
        } catch (Exception ex) {
            AppController.instance.log(new StringBuffer("CSRunExc1: ").append(ex.toString()).toString());
            ex.printStackTrace();
            this.listener.onOpened(false);
            this.running = false;
            this.stop();
            return;
        }
        this.listener.onOpened(true);
        int frameLength;
        // getReadLength gives the byte length of the next frame. A length of 0 ends the read loop.
        int missing = frameLength = this.listener.getReadLength();
        int filled = 0;
        byte[] frame = new byte[missing];
        try {
            while (this.running && this.input != null && missing != 0) {
                // Each read asks for at most the bytes still missing, so a read never takes bytes
                // that belong to the next frame.
                final byte[] chunk = new byte[missing];
                final int read;
                if ((read = this.input.read(chunk)) == -1) {
                    break;
                }
                // append the chunk until the expected frame length is filled
                int pos = filled;
                int end;
                while (true) {
                    end = pos;
                    if (pos - filled >= read) {
                        break;
                    }
                    frame[pos] = chunk[pos - filled];
                    ++pos;
                }
                filled = end;
                // Example: for a 10-byte frame, a first read of 4 leaves filled 4 and missing 6,
                // and a second read of 6 brings end to 10, so the frame is delivered.
                if (end != frame.length) {
                    missing = frame.length - filled;
                } else {
                    try {
                        // Only a full frame is passed on. A fresh buffer is then allocated for the
                        // next length, because the listener may keep the frame it was given.
                        this.listener.onData(frame);
                    } catch (Exception ex2) {
                        AppController.instance.log(new StringBuffer("DataReceived callback Exception: ").append(ex2.toString()).toString());
                        ex2.printStackTrace();
                    }
                    // The listener may have ended the connection from inside onData.
                    if (!this.running) {
                        break;
                    }
                    try {
                        missing = (frameLength = this.listener.getReadLength());
                    } catch (Exception ex3) {
                        AppController.instance.log(new StringBuffer("DataLengthToRead callback Exception: ").append(ex3.toString()).toString());
                        ex3.printStackTrace();
                        // Rethrowing lets the outer catch end the loop, because no frame size is
                        // known to read next.
                        throw ex3;
                    }
                    filled = 0;
                    frame = new byte[frameLength];
                }
            }
        } catch (Exception ex4) {
            AppController.instance.log(new StringBuffer("CSRunExc2: ").append(ex4.toString()).toString());
            ex4.printStackTrace();
        }
        // Every way out of the read loop clears running, stops the writer and then calls onClosed
        // last.
        this.running = false;
        this.stop();
        this.listener.onClosed();
    }

    static boolean isStopped(final SocketWorker socketWorker) {
        return socketWorker.stopped;
    }

    static Object getLock(final SocketWorker socketWorker) {
        return socketWorker.lock;
    }

    static boolean isRunning(final SocketWorker socketWorker) {
        return socketWorker.running;
    }

    /**
     * Drops queued data and closes the input, output and connection, each in its own try so that
     * one failure does not skip the rest. The nulled input also ends the read loop's condition.
     */
    static void closeStreams(final SocketWorker socketWorker) {
        socketWorker.queue.removeAllElements();
        try {
            socketWorker.input.close();
        } catch (Exception ex) {
        }
        try {
            socketWorker.output.close();
        } catch (Exception ex2) {
        }
        try {
            socketWorker.connection.close();
        } catch (Exception ex3) {
        }
        socketWorker.input = null;
        socketWorker.output = null;
        socketWorker.connection = null;
    }

    static void clearWriter(final SocketWorker socketWorker, final SenderThread senderThread) {
        socketWorker.writer = null;
    }

    static Vector getQueue(final SocketWorker socketWorker) {
        return socketWorker.queue;
    }

    /**
     * Writes and flushes the whole array, and any I/O failure is swallowed.
     */
    static void writeBytes(final SocketWorker socketWorker, final byte[] array) {
        try {
            socketWorker.output.write(array);
            socketWorker.output.flush();
        } catch (Exception ex) {
        }
    }
}
