package midlet;

/**
 * Passes profile and settings republishing and a search start to the PacketHandler it was given.
 */
public final class ScreenController {

	private PacketHandler target;


	public ScreenController(PacketHandler target) {
		this.target = target;
	}

	public void sendSettings() {
		target.sendSettings();
	}

	public void refreshRecords() {
		target.refreshRecords();
	}
	
	public void startSearch() {
		target.startSearch();
	}
	
}
