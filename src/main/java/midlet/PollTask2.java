package midlet;

import java.util.TimerTask;

final class PollTask2 extends TimerTask {
    private GGSession owner;
    
    PollTask2(GGSession owner) {
        this.owner = owner;
    }
    
    /**
     * A result of 1 from sendStatus for the pending state reports a timeout to the session
     * handler.
     */
    public final void run() {
        if (GGSession.sendStatus(GGSession.getPendingState(owner)) == 1) {
            GGSession.getSessionHandler(owner).handleTimeout();
            return;
        }
    }
}
