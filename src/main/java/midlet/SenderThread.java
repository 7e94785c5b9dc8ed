/*
 * Drains a SocketWorker's outgoing queue of byte arrays on its own thread. It waits on the
 * worker's lock while the queue is empty, then writes the queued packets in order, removing each
 * one before writing it. When the worker is stopped or no longer running, it closes the streams
 * and clears the writer before exiting.
 */
package midlet;

final class SenderThread
extends Thread
{
    private SocketWorker owner;

    private SenderThread(SocketWorker owner, byte unused) {
        this.owner = owner;
    }

    public final void run() {
        while (true) {
            if (SocketWorker.isStopped(this.owner)) break;

            synchronized (SocketWorker.getLock(this.owner)) {
                try {
                    // A packet queued (or a stop) before this thread first got here has already
                    // notified: waiting then would lose it.
                    if (SocketWorker.getQueue(this.owner).size() == 0 && !SocketWorker.isStopped(this.owner))
                        SocketWorker.getLock(this.owner).wait();
                } catch (InterruptedException e) {}
            }

            if (!SocketWorker.isRunning(this.owner) || SocketWorker.isStopped(this.owner)) {
                SocketWorker.closeStreams(this.owner);
                SocketWorker.clearWriter(this.owner, null);
                return;
            }

            // Writes happen outside the lock; the stop flag is checked before each packet, so a
            // stop leaves any remaining packets unsent.
            while (SocketWorker.getQueue(this.owner).size() != 0) {
                if (SocketWorker.isStopped(this.owner)) break;
                byte[] data = (byte[])SocketWorker.getQueue(this.owner).elementAt(0);
                SocketWorker.getQueue(this.owner).removeElementAt(0);
                SocketWorker.writeBytes(this.owner, data);
            }
        }
        SocketWorker.closeStreams(this.owner);
        SocketWorker.clearWriter(this.owner, null);
    }

    SenderThread(SocketWorker socketWorker) {
        this(socketWorker, (byte) 0);
    }
}
