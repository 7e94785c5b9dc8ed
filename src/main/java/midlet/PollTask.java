/*
 * Timer task that, on each run, sends an 8-byte packet holding the ints 8 and 0 through
 * GGSession.sendPacketOf.
 */
package midlet;

import java.util.TimerTask;

final class PollTask extends TimerTask {

    private GGSession connection;

    PollTask(GGSession connection) {
        this.connection = connection;
    }

    public final void run() {
        byte[] packet;
        IntPair.writePair(packet = new byte[8], 0, 8, 0);
        GGSession.sendPacketOf(connection, packet);
    }

}
