package midlet;

/**
 * Runs one PhotoChooser action off the caller's thread. Action 0 opens a directory and 1 loads a
 * photo; any other value does nothing.
 */
final class RequestThread extends Thread {
    private PhotoChooser session;
    private String text;
    private int action;

    RequestThread(PhotoChooser owner, PhotoChooser session, int action, String text) {
        this.session = session;
        this.text = text;
        this.action = action;
    }

    public final void run() {
        switch (this.action) {
        case 0: {
            try {
                this.session.openDir(this.text);
            }
            catch (Exception e) {
                // Exceptions from openDir are only logged. loadPhoto has no guard here.
                this.session.app.log(e.toString());
            }
            break;
        }
        case 1: {
            this.session.loadPhoto(this.text);
            break;
        }
        }
    }
}
