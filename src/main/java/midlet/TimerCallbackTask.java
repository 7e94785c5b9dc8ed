/*
 * A timer task that advances the given request queue each time the timer runs it.
 */
package midlet;

import java.util.TimerTask;

final class TimerCallbackTask extends TimerTask {
    private RequestQueue target;

    TimerCallbackTask(RequestQueue owner, RequestQueue target) {
        this.target = target;
    }

    public final void run() {
        this.target.advance();
    }
}
