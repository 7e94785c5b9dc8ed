/*
 * Lists recent conversations as ChatListItem entries, and selecting one opens its chat. The left
 * soft key opens an edit form or an action menu for the selected contact, depending on its type.
 * The right soft key returns to the main screen.
 */
package midlet;

public final class ConversationsMenu extends MenuList
		implements ChoiceListener, KeyRefreshable {

	private AppController app;


	public ConversationsMenu(DisplayCanvas display) {
		super(display, "Rozmowy", false);
		this.app = AppController.instance;

		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(0xff);
		setCursorImage(app.imageResources.getUserListSelection());

		MenuLayout menu = new MenuLayout(this, app.recentChats.getEntries(), null);
		// Every row is at least as wide as the available-status icon.
		menu.setMinWidth(app.imageResources.getStatusAvailable().getWidth());
		setPages(new MenuLayout[] { menu });
		setListener(this);
	}

	public void onShow() {
		setOverlay(app.buildCommandMenu("Menu", "Wybierz", "Wróć"));
	}

	public void onHide() {
		setOverlay(null);
	}

	public void updateSoftKeys() {
		setOverlay(app.buildCommandMenu("Menu", "Wybierz", "Wróć"));
	}

	public void onLeftSoftKey() {
		ChatListItem chatItem = (ChatListItem) getSelectedItem();
		// Nothing happens when the list has no selection.
		if (chatItem == null)
			return;

		// A ChatContact opens in an edit form. Any other conversation fails the cast and opens as
		// a ContactActionMenu for a NearbyUser.
		try {
			ContactEditForm editForm = new ContactEditForm(app.display,
					(ChatContact) chatItem.conversation);
			app.display.setScreen(editForm);
		} catch (ClassCastException e) {
			app.display.setScreen(new ContactActionMenu(app,
					(NearbyUser) chatItem.conversation, (byte) 0));
		}
	}

	public void onRightSoftKey() {
		app.display.setScreen(app.mainScreen);
	}

	public void onItemSelected(TextLabel2 menuItem) {
		ChatListItem chatItem = (ChatListItem) menuItem;
		// This menu is passed to openChat as the screen to come back to.
		chatItem.conversation.openChat(this);
	}

}
