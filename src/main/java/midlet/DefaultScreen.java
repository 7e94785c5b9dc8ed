/*
 * Shows a result list on the shared controller, starting from an empty contact array.
 */
package midlet;

public final class DefaultScreen extends ResultListScreen {

	@Override
	public final void onShow() {
		super.onShow();
	}

	public DefaultScreen() {
		super(AppController.instance, new ContactView[0], (byte) 0, null);
	}
}
