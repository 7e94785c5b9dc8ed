package midlet;

public final class DefaultScreen extends ResultListScreen {

	/**
	 * Adds nothing beyond the inherited update.
	 */
	@Override
	public final void onUpdate() {
		super.onUpdate();
	}

	public DefaultScreen() {
	}
}
