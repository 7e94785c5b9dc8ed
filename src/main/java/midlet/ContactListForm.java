/*
 * Shows the shared user list as a menu and switches the cursor between a coloured and a grey
 * image, depending on whether the selection lies among the first reachableCount entries. A
 * ListUpdateThread started in the constructor gets its dirty flag set while the form is hidden and
 * cleared when it is shown or scrolled. Picking an entry opens an action menu for that user.
 */
package midlet;

import javax.microedition.lcdui.Canvas;

public final class ContactListForm extends MenuList
	implements ChoiceListener, KeyRefreshable
{

	public ContactListForm(DisplayCanvas display)
	{
		super(display, "Kontakty", false);
		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(255);
		setCursorImage(app.imageResources.getUserListSelectionGrey());
		MenuLayout layout = new MenuLayout(this, app.userList.entries, null);
		layout.setMinWidth(app.imageResources.getUserIcon().getWidth() + app.imageResources.getStatusAvailable().getWidth() + 2);
		setPages(new MenuLayout[] {
				layout
		});
		setListener(this);
		refresher = new ListUpdateThread(this);
		refresher.start();
	}

	/**
	 * A larger count can bring the current index into the reachable range, so the cursor is
	 * recoloured.
	 */
	public final void onUserReachable()
	{
		reachableCount++;
		if(getSelectedIndex() < reachableCount)
			setCursorImage(app.imageResources.getUserListSelection());
	}

	public final void onUserUnreachable()
	{
		reachableCount--;
		if(getSelectedIndex() >= reachableCount)
			setCursorImage(app.imageResources.getUserListSelectionGrey());
	}

	public final void onShow()
	{
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
		refresher.setDirty(false);
		lastScrollOffset = getScrollOffset();
	}

	public final void onHide()
	{
		setOverlay(null);
		refresher.setDirty(true);
	}

	public final void updateSoftKeys()
	{
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
	}

	public final void onLeftSoftKey()
	{
		app.recentChats.openNewestUnread(this);
	}

	public final void onRightSoftKey()
	{
		app.display.setScreen(app.mainScreen);
	}

	public final void onItemSelected(TextLabel2 item)
	{
		// Every list entry must be a NearbyUser, since the label is cast without a check.
		app.display.setScreen(new ContactActionMenu(app, ((NearbyUser) (item)), (byte)1));
	}

	/**
	 * The cursor image is set before super.keyPressed moves the selection, based on where the move
	 * will land. For example, with 5 entries and reachableCount 2, DOWN at index 1 turns it grey.
	 * The checks treat UP from the first entry as reaching the last, and DOWN from the last as
	 * reaching the first.
	 */
	public final void keyPressed(int key)
	{
		int gameAction;
		gameAction = getGameAction(key);
		if(reachableCount >= 0)
			switch(gameAction)
			{
			case Canvas.UP:
				if(getSelectedIndex() == 0)
				{
					if(reachableCount < app.userList.entries.size())
						setCursorImage(app.imageResources.getUserListSelectionGrey());
					break;
				}
				if(getSelectedIndex() == reachableCount)
					setCursorImage(app.imageResources.getUserListSelection());
				break;

			case Canvas.DOWN:
				if(getSelectedIndex() == app.userList.entries.size() - 1)
				{
					if(reachableCount != 0)
						setCursorImage(app.imageResources.getUserListSelection());
					break;
				}
				if(getSelectedIndex() == reachableCount - 1)
					setCursorImage(app.imageResources.getUserListSelectionGrey());
				break;
			}
		super.keyPressed(key);
		switch(gameAction)
		{
		case Canvas.UP:
		case Canvas.DOWN:
			// Only an actual scroll clears the refresher's dirty flag and records the new offset.
			if(lastScrollOffset != getScrollOffset())
			{
				refresher.setDirty(false);
				lastScrollOffset = getScrollOffset();
			}
			break;
		}
	}

	/**
	 * Held keys run the same cursor and scroll logic as single presses.
	 */
	public final void keyRepeated(int key)
	{
		keyPressed(key);
	}

	private int reachableCount;
	private int lastScrollOffset;
	private ListUpdateThread refresher;
	AppController app = AppController.instance;
}
