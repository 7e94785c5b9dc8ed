/*
 * Shows a one-page account menu with three labels and sends each choice to a form or help screen.
 * The menu is its own choice listener, so onItemSelected receives the picked label. The left soft
 * key opens unread chats and the right one returns to the main screen.
 */
package midlet;

public final class AccountMenu extends MenuList implements ChoiceListener, KeyRefreshable {
private TextLabel2 createAccountItem;
	private TextLabel2 hasAccountItem;
	private TextLabel2 helpItem;
	private MenuLayout menuList;
	private AppController app;

	public AccountMenu(final AppController app) {
		super(app.display, "Konto", false);
		this.app = app;
		this.setBackgroundImage(ImageResources.getBackground());
		this.setBackgroundColor(0xFF);
		this.setCursorImage(app.imageResources.getMainMenuSelection());
		this.hasAccountItem = new TextLabel2("Mam ju\u017c konto", null);
		this.createAccountItem = new TextLabel2("Za\u0142\u00f3\u017c konto", null);
		this.helpItem = new TextLabel2("Pomoc", null);
		final TextLabel2[] items = { this.hasAccountItem,
				this.createAccountItem, this.helpItem };
		this.menuList = new MenuLayout(this, items, null);
		this.setPages(new MenuLayout[] { this.menuList });
		this.setListener(this);
	}

	/**
	 * onShow and updateSoftKeys install the same soft-key overlay; onHide removes it.
	 */
	public final void onShow() {
		this.setOverlay(this.app.buildCommandMenu(null, "Wybierz", "Anuluj"));
	}

	public final void onHide() {
		this.setOverlay(null);
	}

	public final void updateSoftKeys() {
		this.setOverlay(this.app.buildCommandMenu(null, "Wybierz", "Anuluj"));
	}

	public final void onItemSelected(final TextLabel2 item) {
		// Labels are matched by equals against the fields set in the constructor, so the page must
		// hold those same instances.
		if (item.equals(this.hasAccountItem)) {
			// The byte 3 is passed for the existing-account label and 4 for the create-account
			// label; AccountForm decides what each value means.
			this.app.display.setScreen(new AccountForm(this.app, (byte) 3));
		} else if (item.equals(this.createAccountItem)) {
			this.app.display.setScreen(new AccountForm(this.app, (byte) 4));
		} else if (item.equals(this.helpItem)) {
			this.app.display.setScreen(new HelpScreen(this.app.display));
		}
	}

	/**
	 * Opens the newest unread conversation, which returns to this menu.
	 */
	public final void onLeftSoftKey() {
		this.app.recentChats.openNewestUnread(this);
	}

	public final void onRightSoftKey() {
		this.app.display.setScreen(this.app.mainScreen);
	}
}
