package midlet;

final class DelayedCloseThread extends Thread {
    private BluetoothServer lock;
    private BluetoothServer session;

    /**
     * The first argument becomes the session that is checked and cleared; the second is only the
     * monitor locked.
     */
    private DelayedCloseThread(BluetoothServer connection, BluetoothServer session, byte unused) {
        this.session = connection;
        this.lock = session;
    }

    public final void run() {
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        // After the 5 s delay, the accept thread is cleared and the listener marked disconnected,
        // but only if one is still set.
        synchronized (this.lock) {
            if (BluetoothServer.getAcceptThread(this.session) != null) {
                BluetoothServer.clearAcceptThread(this.session, null);
                (BluetoothServer.getListener(this.session)).onListening(false);
            }
        }
    }

    DelayedCloseThread(BluetoothServer connection, BluetoothServer session) {
        this(connection, session, (byte) 0);
    }
}
