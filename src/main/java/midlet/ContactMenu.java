/*
 * Shows a two-item menu for one nearby user, chat then profile, with soft keys for selecting,
 * going back, or jumping to the newest unread chat. It remembers the screen on display when it was
 * built. Back returns there, and the chat item passes that same screen to the contact's openChat,
 * while the profile screen gets this menu as its return target. commandAction maps
 * ResultListScreen's open and back commands onto the same selection and back handlers.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ContactMenu extends MenuList
		implements CommandListener, ChoiceListener, KeyRefreshable {

	private TextLabel2
			profileItem, chatItem
			;
	private byte mode;
	private AppController app;
	private NearbyUser contact;
	private MenuLayout menu;
	/**
	 * Screen on display when this menu was constructed, used by back and by the chat item.
	 */
	private Object returnTo;

	public ContactMenu(AppController app, NearbyUser contact, byte mode) {
		super(app.display, contact.getTitle(), false);
		this.app = app;
		this.contact = contact;
		// the passed mode is not used
		this.mode = 16;

		returnTo = app.display.getScreen();

		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(0xff);
		setCursorImage(app.imageResources.getMainMenuSelection());

        this.chatItem = new TextLabel2("Rozmowa", app.imageResources.getChatIcon());
        this.profileItem = new TextLabel2("Profil", app.imageResources.getMyProfileIcon());

        this.menu = new MenuLayout(this, buildItems(), null);

		setPages(new MenuLayout[] { menu });
		setListener(this);
	}

	/**
	 * Copies the Vector into an array in insertion order, so chat is always index 0 and profile
	 * index 1.
	 */
	private TextLabel2[] buildItems() {

        Vector buffer = new Vector();
        buffer.addElement(chatItem);

        buffer.addElement(profileItem);

        TextLabel2[] menu = new TextLabel2[buffer.size()];
        for (int i = 0; i < menu.length; ++i)
            menu[i] = (TextLabel2) buffer.elementAt(i);
        return menu;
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

    public void commandAction(Command command, Displayable form) {
		if (command.equals(ResultListScreen.openCommand)) {
			TextLabel2 selection = getSelectedItem();
			// Open does nothing when no item is selected.
			if (selection != null)
				onItemSelected(selection);

		} else if (command.equals(ResultListScreen.backCommand)) {
			onRightSoftKey();
		}
	}

    public void onLeftSoftKey() {
		// AdMenu and RosterMenu pass themselves here; this menu passes null.
		app.recentChats.openNewestUnread(null);
	}

	public void onRightSoftKey() {
		app.display.setScreen(returnTo);
	}

	public void onItemSelected(TextLabel2 selection) {

        if (selection.equals(profileItem)) {
        	ShortProfileScreen screen = new ShortProfileScreen(app, contact, this);
			app.display.setScreen(screen);
        } else if (selection.equals(chatItem)) {
        	// Passes returnTo, not this menu, as the screen for the chat.
        	contact.openChat(mode, returnTo);
        }

    }

}
