package midlet;

/**
 * Owns the cell-broadcast listener: start opens it when the Nimbra login succeeds, stop closes it
 * when the connection closes. The received text is only logged: nothing else reads it.
 */
public final class CbsController implements TextListener {
	private CbsTrackerListener tracker;

	public final void start() {
		if(this.tracker == null) {
			this.tracker = new CbsTrackerListener(this);
		}
	}

	public final void stop() {
		if(this.tracker == null) {
			return;
		}

		try {
			if(this.tracker.connection != null) {
				this.tracker.connection.close();
			}
		} catch (Exception e) {
			;
		}

		this.tracker = null;
	}

	public final void onText(String text) {
		AppController.instance.log("CBS: " + text);
	}
}
