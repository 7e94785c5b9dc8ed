/*
 * Timer task that refreshes the display only when the formatted current time differs from the
 * clock text already shown.
 */
package midlet;

import java.util.TimerTask;

final class DateChangeTask extends TimerTask {

	private AppController app;


	DateChangeTask(AppController app) {
		this.app = app;
	}

	public void run() {
		String text = AppController.formatTimestamp(System.currentTimeMillis());
		// The clock text is null on the first run, so that run always stores the text and
		// refreshes.
		if (app.clockText == null || !app.clockText.equals(text)) {
			app.clockText = text;
			app.refreshDisplay();
		}
	}

}
