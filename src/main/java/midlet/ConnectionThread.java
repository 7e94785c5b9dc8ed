/*
 * Runs one Bluetooth stream connection on its own thread and forwards its events to a
 * ByteListener. run reports onOpening, then opens the address through Connector. On IOException it
 * reports onOpened(false) and stops; otherwise it reports onOpened(true), registers itself as the
 * client's handler and runs the client's loop on this thread.
 */
package midlet;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionThread extends AbstractNode implements Runnable, DataHandler {
    private ByteListener listener;
    private BluetoothClient connection;
    private String address;

    public ConnectionThread(String address, ByteListener listener) {
        this.listener = listener;
        this.address = address;
    }

    /**
     * connection is set only inside run, so sending or closing before a successful open fails with
     * a NullPointerException.
     */
    public final boolean sendPacket(byte[] data) {
        return this.connection.send(data);
    }

    public final void closeConnection() {
        this.connection.close();
    }

    public final void onData(byte[] data) {
        this.listener.onData(data);
    }

    public final void onDisconnected() {
        this.listener.onClosed();
    }

    public final int nextLength(BluetoothClient client) {
        return this.listener.nextLength();
    }

    public final void run() {
        this.listener.onOpening();

        try {
            this.connection = new BluetoothClient((StreamConnection) Connector.open(this.address));
        } catch (IOException e) {
            this.listener.onOpened(false);
            return;
        }

        this.listener.onOpened(true);
        this.connection.setHandler(this);
        this.connection.run();
    }
}
