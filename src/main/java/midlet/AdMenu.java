package midlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Menu of actions for the ad shown by an AnimationScreen. An action gets an item only when its
 * link or sender is available, and "Następna reklama" is always last.
 */
public final class AdMenu extends MenuList
		implements ChoiceListener, KeyRefreshable {

	private AppController app;
	private AnimationScreen account;
	private MenuLayout menu;
    private TextLabel2 wapItem, smsItem, callItem, readMoreItem, nextAdItem;

	public AdMenu(DisplayCanvas display, AnimationScreen account) {
		super(display, "Reklama", false);
		this.app = AppController.instance;
		this.account = account;

		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(0xff);
		setCursorImage(app.imageResources.getMainMenuSelection());
		Vector buffer = new Vector();

		// Without frames the menu holds only the next-ad item.
		if (account.frames != null) {
			// Each lookup has its own guard, so a ConnectionException drops only that one item and
			// the other actions are still offered.
			try {
				if (account.frames.getLinkUrl() != null) {
					wapItem = new TextLabel2("Odwiedź stronę WAP", null);
					buffer.addElement(wapItem);
				}
			} catch (ConnectionException e) { }

			try {
				if (account.frames.getResult() != null) {
					smsItem = new TextLabel2("Wyślij SMS", null);
					buffer.addElement(smsItem);
				}
			} catch (ConnectionException e) { }

			try {
				if (account.frames.getPhoneNumber() != null) {
					callItem = new TextLabel2("Zadzwoń", null);
					buffer.addElement(callItem);
				}
			} catch (ConnectionException e) { }

			try {
				if (account.frames.getLinkText() != null) {
					readMoreItem = new TextLabel2("Czytaj więcej", null);
					buffer.addElement(readMoreItem);
				}
			} catch (ConnectionException e) { }
		}

        nextAdItem = new TextLabel2("Następna reklama", null);
        buffer.addElement(nextAdItem);

		// Items keep the order they were added in: WAP, SMS, call, read more, next ad.
		menu = new MenuLayout(this, buffer, null);
		setPages(new MenuLayout[] { menu });

		setListener(this);
	}

	public void onShow() {
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
	}

	public void onHide() {
		setOverlay((Drawable) null);
	}

	public void updateSoftKeys() {
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
	}

	/**
	 * Selections are compared by reference with the fields. An item that was never created stays
	 * null, so it never matches.
	 */
	public void onItemSelected(TextLabel2 selection) {
		if (selection == wapItem) {
			try {
				// exit() is reached only when openWap returns true. On false the menu stays open.
				if (!account.frames.openLink(app.midlet))
                    return;

				app.midlet.quit();
			} catch (Exception e) { }

		} else if (selection == smsItem) {
			SmsSender sender = null;
			try {
				sender = account.frames.getResult();
				sender.send();
			} catch (EmptyFieldsException e) {
				DetailsForm details = new DetailsForm(sender);
				details.show();
			} catch (Exception e) {
				e.printStackTrace();
				app.alertManager.showAlert("Nie udało się wysłać SMS: " + e, AlertType.ERROR);
			}

		} else if (selection == callItem) {
			try {
				if (!account.frames.callPhone(app.midlet))
					return;

                app.midlet.quit();
			} catch (Exception e) { }

		} else if (selection == readMoreItem) {
			try {
				app.alertManager.showAlertNoTimeout(account.frames.getLinkText(),
                        true, AlertType.INFO);
			} catch (Exception e) { }
		}
        else if (selection == nextAdItem) {
            app.display.setScreen(account.owner);
            app.adManager.reload();
        }

	}

	public void onLeftSoftKey() {
		app.recentChats.openNewestUnread(this);
	}

	public void onRightSoftKey() {
		// Leaving this menu shows the ad screen again and restarts its animation.
		app.display.setScreen(account);
		account.startAnimation();
	}

}
