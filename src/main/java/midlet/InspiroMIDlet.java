/*
 * MIDlet entry point: startApp creates one AppController on first start and reuses it when
 * resumed. destroyApp reports status 1 and deletes two record stores, and quit runs destroyApp
 * before notifyDestroyed.
 */
package midlet;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class InspiroMIDlet extends MIDlet {
    private AppController controller;

    /**
     * Runs only once a controller exists: the ambient connection is told status 1 with the stored
     * description, then the stored user records are deleted.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (this.controller != null) {
            if (this.controller.ggModule != null)
                (this.controller.ggModule).connection.connect((byte) 1, this.controller.ggModule.settings.getDescription());
            try {
                // Any failure, including a missing store, is ignored, and a failure here skips the
                // second deletion.
                RecordStore.deleteRecordStore("InspiroUserImages");
                RecordStore.deleteRecordStore("SRUsers");
            } catch (Exception ignored) {
            }
        }
    }

    protected void pauseApp() {
        // Only logs, through the static AppController instance.
        AppController.instance.log("Application paused");
    }

    protected void startApp() {
        if (controller == null)
            this.controller = new AppController(this);
    }

    public final void quit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException ignored) {
        }
        notifyDestroyed();
    }
}
