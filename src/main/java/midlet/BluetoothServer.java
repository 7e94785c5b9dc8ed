/*
 * Runs a Bluetooth serial-port service on its own thread. run makes the device discoverable, opens
 * a btspp server notifier for the given UUID and name, writes the stored attributes into the
 * service record, and then accepts connections until accepting fails. A LifecycleListener is told
 * of the start, of whether listening began, of each accepted client wrapped in a BluetoothClient,
 * and of the stop. updateAttributes and getConnectionUrl work on the record that run creates.
 */
package midlet;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth SPP service that accepts incoming connections.
 */
public final class BluetoothServer extends AbstractNode implements Runnable {

    private String serviceName;
    private UUID serviceUuid;
    /**
     * Written into the service record once the notifier exists, then set to null.
     */
    private ByteSequence[] attributes;
    private LifecycleListener listener;
    private LocalDevice localDevice;
    private ServiceRecord serviceRecord;
    private StreamConnectionNotifier notifier;
    /**
     * Non-null from the start of run until onListening has been reported.
     */
    private Thread timeoutThread;

    public BluetoothServer(String name, String uuid,
            ByteSequence[] attrs, LifecycleListener listener) {
        this.serviceName = name;
        // Passing false makes JSR-82 treat the string as a full 128-bit UUID rather than a short
        // one.
        this.serviceUuid = new UUID(uuid, false);
        this.listener = listener;
        this.attributes = attrs;
    }

    /**
     * Stops at the first attribute the record rejects, leaving the earlier ones set, and returns
     * false; a null array also gives false.
     */
    private boolean setAttributes(ByteSequence[] attrs) {
        if (attrs == null) {
            return false;
        }

        for (int i = 0; i < attrs.length; i++) {
            ByteSequence attrib = attrs[i];
            try {
                serviceRecord.setAttributeValue(attrib.id, attrib.element);
            } catch (Exception e) {
                //Do not throw exception
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes the changed record to the local device so that service searches see the new values;
     * any exception, including one from a record not yet set up, gives false.
     */
    public final boolean updateAttributes(ByteSequence[] attrs) {
        if (!setAttributes(attrs)) {
            return false;
        }
        try {
            localDevice.updateRecord(serviceRecord);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the record is missing or the call fails; the URL requests neither
     * authentication nor encryption.
     */
    public final String getConnectionUrl() {
        try {
            return serviceRecord.getConnectionURL(
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        } catch (Exception e) {
            return null;
        }
    }
  
    /**
     * timeoutThread doubles as a pending marker. Each failure path and the success path clear it
     * under the lock, and only the path that finds it non-null calls onListening, so onListening is
     * called at most once.
     */
    public final void run() {

        listener.onStart();

        timeoutThread = new DelayedCloseThread(this, this);
        timeoutThread.start();

        try {
            localDevice = LocalDevice.getLocalDevice();
            // GIAC makes the device generally discoverable; a failure here reports
            // onListening(false) unless the marker was already cleared.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        } catch (Exception e) {
            synchronized (this) {
                if (timeoutThread != null) {
                    timeoutThread = null;
                    //No valid device
                    listener.onListening(false);
                }
            }
            return;
        }

        // localhost in a btspp URL makes Connector.open return a server notifier rather than a
        // client connection.
        String url = "btspp://localhost:"
                + serviceUuid.toString() + ";name=" + serviceName;

        try {
            notifier = (StreamConnectionNotifier) Connector.open(url);
        } catch (Exception e) {
            synchronized (this) {
                if (timeoutThread != null) {
                    timeoutThread = null;
                    //No valid service
                    listener.onListening(false);
                }
            }
            return;
        }

        serviceRecord = localDevice.getRecord(notifier);
        // Attribute failures at this point are ignored, and listening still starts.
        setAttributes(attributes);
        attributes = null;   //release attributes array

        synchronized (this) {
            // If the marker was cleared before this point, run returns without calling onListening
            // or accepting any connections.
            if (timeoutThread == null) {
                return;
            }
            timeoutThread = null;
            listener.onListening(true);
        }

        // The accept loop ends only on an IOException of acceptAndOpen. Discoverability is then
        // switched off, the notifier closed and onStop called.
        try {
            while (true) {
                // Blocks until a client connects.
                StreamConnection connection = notifier.acceptAndOpen();
                try {
                    listener.onAccepted(new BluetoothClient(connection));
                } catch (IOException e) {
                    // Streams of this connection failed (BluetoothClient closed it): keep accepting.
                }
            }
        } catch (IOException e) {
            try {
                localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            } catch (Exception e1) {
            }
            try {
                notifier.close();
            } catch (IOException e1) {
            }
            listener.onStop();
        }
    }

    /**
     * These package-level accessors expose the private marker and listener; clearTimeoutThread
     * sets the marker to null.
     */
    static Thread getTimeoutThread(BluetoothServer server) {
        return server.timeoutThread;
    }

    static void clearTimeoutThread(BluetoothServer server, Thread thread) {
        server.timeoutThread = null;
    }

    static LifecycleListener getListener(BluetoothServer server) {
        return server.listener;
    }
}
