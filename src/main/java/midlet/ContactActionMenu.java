/*
 * Shows actions for one NearbyUser and applies the chosen action to that user, the app's online
 * counters and the main-screen badges. buildItems recreates the label list after every change, so
 * the add/remove and block/unblock labels follow the contact's current state. returnScreen holds
 * the screen that was showing when the menu was built; back, block and remove-contact go there.
 * Every state change queues a confirmation alert.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ContactActionMenu extends MenuList implements CommandListener, ChoiceListener, KeyRefreshable {
	private NearbyUser contact;
	private TextLabel2 talkItem;
	private TextLabel2 profileItem;
	private TextLabel2 previousMessageItem;
	private TextLabel2 addContactItem;
	private TextLabel2 blockItem;
	private TextLabel2 removeContactItem;
	private TextLabel2 unblockItem;
	private TextLabel2 removeFriendItem;
	private MenuLayout itemList;
	/**
	 * Captured once in the constructor from display.getScreen().
	 */
	private Object returnScreen;
	private AppController app;
	/**
	 * Passed unchanged to openChat and editLastMessage.
	 */
	private byte mode;

	public ContactActionMenu(final AppController app, final NearbyUser contact, final byte mode) {
		super(app.display, contact.getTitle(), false);
		this.app = app;
		this.contact = contact;
		this.mode = mode;
		this.returnScreen = app.display.getScreen();
		this.setBackgroundImage(ImageResources.getBackground());
		this.setBackgroundColor(0xFF);
		this.setCursorImage(app.imageResources.getMainMenuSelection());
		this.talkItem = new TextLabel2("Rozmowa", app.imageResources.getChatIcon());
		this.profileItem = new TextLabel2("Profil", app.imageResources.getMyProfileIcon());
		this.previousMessageItem = new TextLabel2("Poprzednia wiad.",
				app.imageResources.getChatIcon());
		this.addContactItem = new TextLabel2("Do kontakt\u00f3w", app.imageResources
				.getFavoritesIcon());
		this.removeContactItem = new TextLabel2("Usu\u0144 z kontakt\u00f3w",
				app.imageResources.getFavoritesIcon());
		this.blockItem = new TextLabel2("Zablokuj", app.imageResources.getBlockedIcon());
		this.unblockItem = new TextLabel2("Odblokuj", app.imageResources.getBlockedIcon());
		this.removeFriendItem = new TextLabel2("Usu\u0144 ze znajomych",
				app.imageResources.getAddFriendIcon());
		this.itemList = new MenuLayout(this, this.buildItems(), null);
		this.setPages(new MenuLayout[] { this.itemList });
		this.setListener(this);
	}

	/**
	 * Always five labels: talk, profile and previous message, then remove or add depending on
	 * isSelected, then unblock or block depending on isBlocked.
	 */
	private TextLabel2[] buildItems() {
		final Vector items;
		(items = new Vector()).addElement(this.talkItem);
		items.addElement(this.profileItem);
		items.addElement(this.previousMessageItem);
		if (this.contact.isSelected()) {
			items.addElement(this.removeContactItem);
		} else {
			items.addElement(this.addContactItem);
		}
		if (this.contact.isBlocked()) {
			items.addElement(this.unblockItem);
		} else {
			items.addElement(this.blockItem);
		}
		final TextLabel2[] result = new
TextLabel2[items.size()];
		for (int index = 0; index < result.length; ++index) {
			result[index] = (TextLabel2) items.elementAt(index);
		}
		return result;
	}

	public final void onShow() {
		this.setOverlay(this.app.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
	}

	public final void onHide() {
		this.setOverlay(null);
	}

	public final void updateSoftKeys() {
		this.setOverlay(this.app.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// The open command acts like a selection only when a label is highlighted.
		if (command.equals(ResultListScreen.openCommand)) {
TextLabel2 selectedItem;
			if ((selectedItem = this.getSelectedItem()) != null) {
				this.onItemSelected(selectedItem);
			}
		} else if (command.equals(ResultListScreen.backCommand)) {
			// Back does not pop a stack. It reshows returnScreen through onRightSoftKey.
			this.onRightSoftKey();
		}
	}

	public final void onLeftSoftKey() {
		// Opens the newest unread conversation; with null it returns to the main screen.
		this.app.recentChats.openNewestUnread(null);
	}

	public final void onRightSoftKey() {
		this.app.display.setScreen(this.returnScreen);
	}

	/**
	 * Reverses what blocking subtracts. A contact that is not connected changes nothing. Access
	 * types 1 and 4 each raise their own counter, and a badge is redrawn only if its setting
	 * option is on. Example: connected, access 1 only, option 1 on: lastPrimaryCount goes from 3
	 * to 4 and badge 1 shows 4.
	 */
	private void updateCounters(final NearbyUser profile) {
		if (!profile.isConnected()) {
			return;
		}
		if (profile.canAccess((byte) 1)) {
			++this.app.lastPrimaryCount;
			if (this.app.settings.hasOption((byte) 1)) {
				this.app.mainScreen.drawBadge((byte) 1, this.app.lastPrimaryCount);
			}
		}
		if (profile.canAccess((byte) 4)) {
			++this.app.lastTertiaryCount;
			if (this.app.settings.hasOption((byte) 4)) {
				this.app.mainScreen.drawBadge((byte) 4, this.app.lastTertiaryCount);
			}
		}
	}

	public final void onItemSelected(final TextLabel2 item) {
		if (item.equals(this.profileItem)) {
			final ProfileScreen profileScreen = new ProfileScreen(this.app, this.contact, this);
			this.app.display.setScreen(profileScreen);
		} else if (item.equals(this.talkItem)) {
			this.contact.openChat(this.mode, this.returnScreen);
		} else if (item.equals(this.previousMessageItem)) {
			this.contact.editLastMessage(this.mode, this.returnScreen);
		} else if (item.equals(this.addContactItem)) {
			// A blocked contact is unblocked before being added, so its counters are restored
			// first.
			if (this.contact.isBlocked()) {
				this.contact.unblock();
				this.updateCounters(this.contact);
			}
			this.contact.select();
			// The menu stays open and the add label becomes the remove label.
			this.itemList.setItemArray(this.buildItems());
			final AlertDialog addedAlert;
			(addedAlert = new AlertDialog(this.contact.getTitle() + " zosta\u0142 dodany do kontakt\u00f3w!"))
					.setType(AlertType.CONFIRMATION);
			this.app.alertManager.enqueue(addedAlert);
		} else if (item.equals(this.blockItem)) {
			// a blocked contact no longer counts towards the online counters
			if (this.contact.isConnected()) {
				// Same checks as updateCounters, with decrements instead of increments.
				if (this.contact.canAccess((byte) 1)) {
					--this.app.lastPrimaryCount;
					if (this.app.settings.hasOption((byte) 1)) {
						this.app.mainScreen.drawBadge((byte) 1, this.app.lastPrimaryCount);
					}
				}
				if (this.contact.canAccess((byte) 4)) {
					--this.app.lastTertiaryCount;
					if (this.app.settings.hasOption((byte) 4)) {
						this.app.mainScreen.drawBadge((byte) 4, this.app.lastTertiaryCount);
					}
				}
			}
			this.contact.block();
			this.itemList.setItemArray(this.buildItems());
			// Blocking leaves the menu for returnScreen, while adding and unblocking stay on it.
			this.app.display.setScreen(this.returnScreen);
			final AlertDialog blockedAlert;
			(blockedAlert = new AlertDialog(this.contact.getTitle() + " zosta\u0142 zablokowany!"))
					.setType(AlertType.CONFIRMATION);
			this.app.alertManager.enqueue(blockedAlert);
		} else if (item.equals(this.removeContactItem)) {
			this.contact.deselect();
			this.itemList.setItemArray(this.buildItems());
			this.app.display.setScreen(this.returnScreen);
			final AlertDialog removedAlert;
			(removedAlert = new AlertDialog(this.contact.getTitle()
					+ " zosta\u0142 usuni\u0119ty z kontakt\u00f3w!"))
							.setType(AlertType.CONFIRMATION);
			this.app.alertManager.enqueue(removedAlert);
		} else if (item.equals(this.unblockItem)) {
			this.contact.unblock();
			this.updateCounters(this.contact);
			this.itemList.setItemArray(this.buildItems());
			final AlertDialog unblockedAlert;
			(unblockedAlert = new AlertDialog(this.contact.getTitle() + " zosta\u0142 odblokowany!"))
					.setType(AlertType.CONFIRMATION);
			this.app.alertManager.enqueue(unblockedAlert);
		} else if (item.equals(this.removeFriendItem)) {
			this.contact.deactivate();
			this.itemList.setItemArray(this.buildItems());
			final AlertDialog friendRemovedAlert;
			(friendRemovedAlert = new AlertDialog(this.contact.getName()
					+ " zosta\u0142 usuni\u0119ty ze znajomych!"))
							.setType(AlertType.CONFIRMATION);
			this.app.alertManager.enqueue(friendRemovedAlert);
		}
	}
}
