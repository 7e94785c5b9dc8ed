/*
 * Runs one PhotoChooser request off the calling thread: action 0 opens the directory at url and
 * logs any exception through chooser.app, action 1 loads the photo at url, and any other action
 * does nothing.
 */
package midlet;

final class RequestThread extends Thread {
    private PhotoChooser chooser;
    private String url;
    private int action;

    RequestThread(PhotoChooser owner, PhotoChooser chooser, int action, String url) {
        this.chooser = chooser;
        this.url = url;
        this.action = action;
    }

    public final void run() {
        switch (this.action) {
        case 0: {
            try {
                this.chooser.openDir(this.url);
            }
            catch (Exception e) {
                this.chooser.app.log(e.toString());
            }
            break;
        }
        case 1: {
            this.chooser.loadPhoto(this.url);
            break;
        }
        }
    }
}
