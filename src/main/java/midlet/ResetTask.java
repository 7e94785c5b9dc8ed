/*
 * When the timer fires, clears the paused flag of its RequestQueue and asks it to send again.
 */
package midlet;

import java.util.TimerTask;

final class ResetTask extends TimerTask {

	private RequestQueue owner;


	ResetTask(RequestQueue owner, RequestQueue queue) {
		this.owner = queue;
	}

	public void run() {
		owner.paused = false;
		owner.send(true);
	}

}
