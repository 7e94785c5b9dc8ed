package midlet;

import java.util.TimerTask;

final class DisconnectTask extends TimerTask {
    private GGSession session;
    
    DisconnectTask(GGSession session) {
        this.session = session;
    }
    
    /**
     * A pending state of base 1 (not available) closes the session's socket.
     */
    public final void run() {
        if (GGSession.baseState(GGSession.getPendingState(session)) == 1) {
            GGSession.getSocket(session).stop();
            return;
        }
    }
}
