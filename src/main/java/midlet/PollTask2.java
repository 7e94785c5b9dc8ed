package midlet;

import java.util.TimerTask;

final class PollTask2 extends TimerTask {
    private GGSession owner;
    
    PollTask2(GGSession owner) {
        this.owner = owner;
    }
    
    /**
     * A pending state of base 1 (not available) closes the session's socket.
     */
    public final void run() {
        if (GGSession.baseState(GGSession.getPendingState(owner)) == 1) {
            GGSession.getSessionHandler(owner).stop();
            return;
        }
    }
}
