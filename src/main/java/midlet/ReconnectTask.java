package midlet;

import java.util.TimerTask;

final class ReconnectTask extends TimerTask {

    private GGSession session;

    private final byte status;

    ReconnectTask(GGSession session, byte status) {
        this.session = session;
        this.status = status;
    }

    public void run() {
        AppController.instance.log("Reconnecting...");
        // Runs only while the session's state is still 1. Otherwise the reconnect is skipped and
        // logged.
        if (GGSession.getStateOf(session) != 1) {
            AppController.instance.log("Return before reconnect");
            return;
        }

        GGSession.connectWithFlag(session, status, GGSession.getDescriptionOf(session), true);
    }
}
