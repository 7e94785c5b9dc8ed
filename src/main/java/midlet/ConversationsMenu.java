package midlet;

public final class ConversationsMenu extends BaseMenu
		implements ChoiceListener, KeyRefreshable {

	private AppController app;


	public ConversationsMenu(DisplayCanvas display) {
		super(display, "Rozmowy", false);
		this.app = AppController.instance;

		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(0xff);
		setCursorImage(app.getImageResources().getUserListSelection());

		MenuLayout menu = new MenuLayout(this, app.getConversationList().getItems(), null);
		// The minimum width is the width of the status icon.
		menu.setMinWidth(app.getImageResources().getStatusAvailable().getWidth());
		setPages(new MenuLayout[] { menu });
		setListener(this);
	}

	public void onUpdate() {
		setOverlay(app.buildCommandMenu("Menu", "Wybierz", "Wróć"));
	}

	public void onStart() {
		setOverlay((Drawable) null);
	}

	public void updateSoftKeys() {
		setOverlay(app.buildCommandMenu("Menu", "Wybierz", "Wróć"));
	}

	public void showNotify() {
		ChatListItem chatItem = (ChatListItem) getSelectedItem();
		// With no selected item nothing opens.
		if (chatItem == null)
			return;

		// A ChatContact opens in an edit form. Any other conversation fails the cast and opens as
		// a ChatScreen for a UserProfile2.
		try {
			ContactEditForm editForm = new ContactEditForm(app.getDisplay(),
					(ChatContact) chatItem.conversation);
			app.getDisplay().setScreen(editForm);
		} catch (ClassCastException e) {
			app.getDisplay().setScreen(new ChatScreen(app,
					(UserProfile2) chatItem.conversation, (byte) 0));
		}
	}

	public void hideNotify() {
		// Leaving always returns to the main screen.
		app.getDisplay().setScreen(app.getMainScreen());
	}

	public void onItemSelected(TextLabel2 menuItem) {
		ChatListItem chatItem = (ChatListItem) menuItem;
		chatItem.conversation.setListener(this);
	}

}
