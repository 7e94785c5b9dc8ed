package midlet;

import java.util.TimerTask;

final class ReconnectTask extends TimerTask {

    private GGSession owner;

    private final byte type;

    ReconnectTask(GGSession owner, byte type) {
        this.owner = owner;
        this.type = type;
    }

    public void run() {
        AppController.instance.log("Reconnecting...");
        // Runs only while the owner's state is still 1. Otherwise the reconnect is skipped and
        // logged.
        if (GGSession.getStateOf(owner) != 1) {
            AppController.instance.log("Return before reconnect");
            return;
        }

        GGSession.connectWithFlag(owner, type, GGSession.getDescriptionOf(owner), true);
    }
}
