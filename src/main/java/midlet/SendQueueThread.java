package midlet;

/**
 * Writer thread of XmppConnection: sleeps on the owner's lock and, when woken, sends every queued
 * packet in order. Once the owner is stopped it closes the streams and detaches itself.
 */
final class SendQueueThread
extends Thread
{
    private XmppConnection owner;

    SendQueueThread(XmppConnection owner) {
        this.owner = owner;
    }

    public final void run() {
        while (!XmppConnection.isStopped(this.owner)) {
            synchronized (XmppConnection.getLock(this.owner)) {
                if (XmppConnection.getOutQueue(this.owner).size() == 0 && !XmppConnection.isStopped(this.owner)) {
                    try {
                        XmppConnection.getLock(this.owner).wait();
                    } catch (InterruptedException e) {}
                }
            }

            while (XmppConnection.getOutQueue(this.owner).size() != 0) {
                byte[] data = (byte[])XmppConnection.getOutQueue(this.owner).elementAt(0);
                XmppConnection.getOutQueue(this.owner).removeElementAt(0);
                XmppConnection.writeBytes(this.owner, data);
            }
        }
        XmppConnection.cleanup(this.owner);
        XmppConnection.clearSender(this.owner, this);
    }
}
