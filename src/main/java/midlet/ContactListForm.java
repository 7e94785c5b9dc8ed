package midlet;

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

	public final void resetSelection()
	{
		selectedIndex2++;
		if(getSelectedIndex() < selectedIndex2)
			setCursorImage(app.imageResources.getUserListSelection());
	}

	public final void onScrollUp()
	{
		selectedIndex2--;
		if(getSelectedIndex() >= selectedIndex2)
			setCursorImage(app.imageResources.getUserListSelectionGrey());
	}

	public final void onShow()
	{
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
		refresher.setDirty(false);
		lastSelected = getScrollOffset();
	}

	public final void onHide()
	{
		setOverlay((Drawable)null);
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
		app.display.setScreen(new ContactMenu2(app, ((UserProfile2) (item)), (byte)1));
	}

	public final void keyPressed(int key)
	{
		int keyCode;
		keyCode = getGameAction(key);
		if(selectedIndex2 >= 0)
			switch(keyCode)
			{
			case 1: // '\001'
				if(getSelectedIndex() == 0)
				{
					if(selectedIndex2 < app.userList.entries.size())
						setCursorImage(app.imageResources.getUserListSelectionGrey());
					break;
				}
				if(getSelectedIndex() == selectedIndex2)
					setCursorImage(app.imageResources.getUserListSelection());
				break;

			case 6: // '\006'
				if(getSelectedIndex() == app.userList.entries.size() - 1)
				{
					if(selectedIndex2 != 0)
						setCursorImage(app.imageResources.getUserListSelection());
					break;
				}
				if(getSelectedIndex() == selectedIndex2 - 1)
					setCursorImage(app.imageResources.getUserListSelectionGrey());
				break;
			}
		super.keyPressed(key);
		switch(keyCode)
		{
		case 1: // '\001'
		case 6: // '\006'
			if(lastSelected != getScrollOffset())
			{
				refresher.setDirty(false);
				lastSelected = getScrollOffset();
			}
			break;
		}
	}

	public final void keyRepeated(int key)
	{
		keyPressed(key);
	}

	private int selectedIndex2;
	private int lastSelected;
	private ListUpdateThread refresher;
	AppController app = AppController.instance;
}
