package midlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements Runnable {

    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private DataHandler handler;
    private boolean running;

    /**
     * If opening a stream fails, what was opened is closed and the error is thrown on.
     */
    public BluetoothClient(StreamConnection connection) throws IOException {
        this.connection = connection;
        try {
            input = ((InputConnection) connection).openInputStream();
            output = ((OutputConnection) connection).openOutputStream();
        } catch (IOException ioe) {
            close();
            throw ioe;
        }
    }

    public final void setHandler(DataHandler handler) {
        this.handler = handler;
    }

    public final boolean send(byte[] data) {
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Each close has its own try block so that one failure does not skip the rest. What is not
     * open (or was already released by run) is skipped.
     */
    public final void close() {
        try {
            if (input != null) input.close();
        } catch (IOException ioe) {
        }
        try {
            if (output != null) output.close();
        } catch (IOException ioe) {
        }
        try {
            if (connection != null) connection.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Reads length-prefixed frames. handler.nextLength gives the size of the next frame, and 0
     * ends the loop. The handler must be set before this runs.
     */
    public final void run() {
        running = true;
        int remaining = handler.nextLength(this);
        int bytesRead = 0;
        int total = 0;
        byte[] data = new byte[remaining];
        try {
            // read may return fewer bytes than asked. Data accumulates until the frame is
            // complete, and remaining shrinks to the bytes still missing. For example, a 10-byte frame
            // with a 4-byte read leaves remaining 6.
            while (running && remaining != 0) {
                byte[] buf = new byte[remaining];
                bytesRead = input.read(buf);
                if (bytesRead == -1) break;
                else {
                    for (int i = total; i - total < bytesRead; i++) {
                        data[i] = buf[i - total];
                    }
                    total = total + bytesRead;
                    if (total != data.length) {
                        remaining = data.length - total;
                        continue;
                    }

                    handler.onData(data);
                    if (!running) break;
                    remaining = handler.nextLength(this);
                    total = 0;
                    data = new byte[remaining];
                }
            }
        } catch (IOException ioe) {
        } catch (Exception e) {
            AppController.instance.log("BTClient exc:" + e.toString());
            e.printStackTrace();
        }
        // Reached on end of stream, a zero length or any exception, so the handler is always told
        // the connection closed.
        close();
        running = false;
        connection = null;
        input = null;
        output = null;
        handler.onDisconnected();
    }
}
