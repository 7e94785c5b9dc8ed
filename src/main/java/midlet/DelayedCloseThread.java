package midlet;

final class DelayedCloseThread extends Thread {
    private BluetoothServer lock;
    private BluetoothServer server;

    /**
     * The first argument is the server that is checked and cleared; the second is only the
     * monitor locked.
     */
    private DelayedCloseThread(BluetoothServer server, BluetoothServer lock, byte unused) {
        this.server = server;
        this.lock = lock;
    }

    public final void run() {
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        // After the 5 s delay, the timeout thread is cleared and the listener told the service does
        // not listen, but only if one is still set.
        synchronized (this.lock) {
            if (BluetoothServer.getTimeoutThread(this.server) != null) {
                BluetoothServer.clearTimeoutThread(this.server, null);
                (BluetoothServer.getListener(this.server)).onListening(false);
            }
        }
    }

    DelayedCloseThread(BluetoothServer server, BluetoothServer lock) {
        this(server, lock, (byte) 0);
    }
}
