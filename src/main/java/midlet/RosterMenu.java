/*
 * Shows the roster with no title and opens a ContactMenu for the chosen user. A ListUpdater is
 * woken with false on show and after any up or down press that changes the scroll offset, and with
 * true on hide. Key handling switches the cursor image between normal and grey before the base
 * class moves the selection.
 */
package midlet;

import javax.microedition.lcdui.Canvas;

public final class RosterMenu extends MenuList
		implements ChoiceListener, KeyRefreshable {

	AppController app;
	/**
	 * Scroll offset at the last wake, compared after each up or down move so the updater is woken
	 * only when the view actually scrolled.
	 */
	private int lastScrollOffset;
	private ListUpdater updater;
	private long lastTime;

	public RosterMenu(AppController app) {
		super(app.display, null, false);
		this.app = app;
		updater = new ListUpdater(this);
	}

	public void onShow() {
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
		updater.wake(false);
		lastScrollOffset = getScrollOffset();
	}

	public void onHide() {
		setOverlay(null);
		updater.wake(true);
	}

	public void updateSoftKeys() {
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
	}

	public void onLeftSoftKey() {
		app.recentChats.openNewestUnread(this);
	}

	public void onRightSoftKey() {
		app.display.setScreen(app.mainScreen);
	}

	public void onItemSelected(TextLabel2 menuItem) {
		System.out.println("menuListExecuted on " + menuItem.getTexts()[0]);
		// Items in this list are NearbyUser instances. Each one opens a ContactMenu.
		this.app.display.setScreen(new ContactMenu(this.app,
				(NearbyUser) menuItem, (byte) 16));
	}

	public void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);

		switch (gameAction) {
		case Canvas.UP:
			// Pressing up on the first row of a nonempty roster switches to the grey cursor before
			// the move.
			if (getSelectedIndex() == 0) {
				if (0 < this.app.roster.getModel().size())
					setCursorImage(this.app.imageResources.getUserListSelectionGrey());
				break;
			}
			if (getSelectedIndex() == 0)
				setCursorImage(this.app.imageResources.getUserListSelection());
			break;
		case Canvas.DOWN:
			// Down switches to the grey cursor only when nothing is selected (index -1) and the
			// roster is not empty; any real selection leaves the cursor unchanged.
			if (getSelectedIndex() == this.app.roster.getModel().size() - 1 ||
					getSelectedIndex() != -1)
				break;
			setCursorImage(this.app.imageResources.getUserListSelectionGrey());
			break;
		}

		// Base handling runs between the two switches, so the scroll check sees the offset after
		// the move.
		super.keyPressed(keyCode);

		switch (gameAction) {
		case Canvas.UP:
		case Canvas.DOWN:
			if (lastScrollOffset != getScrollOffset()) {
				updater.wake(false);
				lastScrollOffset = getScrollOffset();
			}
			break;
		}
	}

	public void keyRepeated(int keyCode) {
		// DisplayCanvas calls this for each repeat of a held key, handled as a press.
		keyPressed(keyCode);
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long time) {
		lastTime = time;
	}

}
