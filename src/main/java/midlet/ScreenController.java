package midlet;

/**
 * Passes start, stop and pause to the PacketHandler it was given.
 */
public final class ScreenController {

	private PacketHandler target;


	public ScreenController(PacketHandler target) {
		this.target = target;
	}

	public void startService() {
		target.start();
	}

	public void stopService() {
		target.stop();
	}
	
	public void pauseService() {
		target.pause();
	}
	
}
