/*
 * Builds a context menu for the current advertisement, with one action for each piece of data the
 * ad's loader can supply and a next-ad item that is always present. Selecting an item opens a
 * link, sends an SMS, places a call, shows the ad text, or returns to the previous screen and
 * reloads ads. The right soft key goes back to the ad screen and restarts its animation.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class AdMenu extends MenuList
		implements ChoiceListener, KeyRefreshable {

	private AppController app;
	private AnimationScreen adScreen;
	private MenuLayout menu;
    /**
     * Each stays null when its action was left out of the menu.
     */
    private TextLabel2 wapItem, smsItem, callItem, readMoreItem, nextAdItem;

	public AdMenu(DisplayCanvas display, AnimationScreen adScreen) {
		super(display, "Reklama", false);
		this.app = AppController.instance;
		this.adScreen = adScreen;

		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(0xff);
		setCursorImage(app.imageResources.getMainMenuSelection());
		Vector items = new Vector();

		// Without a loader the menu holds only the next-ad item.
		if (adScreen.loader != null) {
			// A ConnectionException from one getter drops only that item; the remaining getters
			// are still tried.
			try {
				if (adScreen.loader.getLinkUrl() != null) {
					wapItem = new TextLabel2("Odwiedź stronę WAP", null);
					items.addElement(wapItem);
				}
			} catch (ConnectionException e) { }

			try {
				if (adScreen.loader.getSmsSender() != null) {
					smsItem = new TextLabel2("Wyślij SMS", null);
					items.addElement(smsItem);
				}
			} catch (ConnectionException e) { }

			try {
				if (adScreen.loader.getPhoneNumber() != null) {
					callItem = new TextLabel2("Zadzwoń", null);
					items.addElement(callItem);
				}
			} catch (ConnectionException e) { }

			try {
				if (adScreen.loader.getText() != null) {
					readMoreItem = new TextLabel2("Czytaj więcej", null);
					items.addElement(readMoreItem);
				}
			} catch (ConnectionException e) { }
		}

        // Added last, so it is the only item when the loader is null or every getter failed or
        // returned null.
        nextAdItem = new TextLabel2("Następna reklama", null);
        items.addElement(nextAdItem);

		menu = new MenuLayout(this, items, null);
		setPages(new MenuLayout[] { menu });

		setListener(this);
	}

	public void onShow() {
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
	}

	public void onHide() {
		setOverlay(null);
	}

	public void updateSoftKeys() {
		setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
	}

	public void onItemSelected(TextLabel2 selection) {
		if (selection == wapItem) {
			try {
				// quit() is reached only when openLink returns true. On false the menu stays open.
				if (!adScreen.loader.openLink(app.midlet))
                    return;

				app.midlet.quit();
			} catch (Exception e) { }

		} else if (selection == smsItem) {
			// Declared outside the try so the EmptyFieldsException handler can open a DetailsForm
			// on the same sender.
			SmsSender sender = null;
			try {
				sender = adScreen.loader.getSmsSender();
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
				if (!adScreen.loader.callPhone(app.midlet))
					return;

                app.midlet.quit();
			} catch (Exception e) { }

		} else if (selection == readMoreItem) {
			try {
				app.alertManager.showAlertNoTimeout(adScreen.loader.getText(),
                        true, AlertType.INFO);
			} catch (Exception e) { }
		}
        else if (selection == nextAdItem) {
            // Leaves this menu for the screen the ad screen came from, then reloads ads.
            app.display.setScreen(adScreen.previousScreen);
            app.adManager.reload();
        }

	}

	public void onLeftSoftKey() {
		app.recentChats.openNewestUnread(this);
	}

	public void onRightSoftKey() {
		app.display.setScreen(adScreen);
		adScreen.startAnimation();
	}

}
