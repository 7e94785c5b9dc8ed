/*
 * Builds a one-page action menu for one chat contact and runs whichever action is picked. The
 * constructor chooses the items from the contact's status. onItemSelected compares the chosen
 * label by identity with the stored item fields. The screen the display held at construction is
 * kept as returnScreen, and going back, chat, previous message and a confirmed removal all lead
 * there.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactEditForm extends MenuList
	implements ChoiceListener, AlertListener, KeyRefreshable
{

	private ChatContact contact;
	private TextLabel2 chatItem;
	/**
	 * descItem and removeItem stay null for a status-0 contact, so their branches in
	 * onItemSelected never match then.
	 */
	private TextLabel2 descItem;
	private TextLabel2 contactItem;
	private TextLabel2 catalogItem;
	private TextLabel2 previousItem;
	private TextLabel2 removeItem;
	/**
	 * Captured once in the constructor from whatever screen the display holds at that moment.
	 */
	Object returnScreen;

	public ContactEditForm(DisplayCanvas display, ChatContact contact)
	{
		super(display, contact.getTitle(), false);
		Vector items;
		this.contact = contact;
		returnScreen = main.ui.display.getScreen();
		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(255);
		setCursorImage(main.ui.imageResources.getMainMenuSelection());
		chatItem = new TextLabel2("Rozmowa", main.ui.imageResources.getChatIcon());
		catalogItem = new TextLabel2("Katalog publiczny", main.ui.imageResources.getSearchIcon());
		previousItem = new TextLabel2("Poprzednia wiad.", main.ui.imageResources.getChatIcon());
		// Status 0 gets four items with an add-contact entry. Any other status gets six: it adds a
		// description line and a remove entry, and the contact item edits instead of adding.
		if(contact.getStatus() == 0)
		{
			contactItem = new TextLabel2("Dodaj kontakt", main.ui.imageResources.getMyProfileIcon());
			items = new Vector(2);
			items.addElement(chatItem);
			items.addElement(contactItem);
			items.addElement(catalogItem);
			items.addElement(previousItem);
		} else
		{
			String note;
			String descText;
			contactItem = new TextLabel2("Edytuj kontakt", main.ui.imageResources.getMyProfileIcon());
			if((note = contact.getStatusNote()) != null && note.length() != 0)
				descText = (new StringBuffer("Opis: ")).append(note).toString();
			else
				descText = "Opis:";
			descItem = new TextLabel2(descText, contact.getIconImage());
			removeItem = new TextLabel2("Usu\u0144", main.ui.imageResources.getAddFriendIcon());
			items = new Vector(4);
			items.addElement(chatItem);
			items.addElement(descItem);
			items.addElement(contactItem);
			items.addElement(catalogItem);
			items.addElement(previousItem);
			items.addElement(removeItem);
		}
		MenuLayout layout = new MenuLayout(this, items, null);
		setPages(new MenuLayout[] {
				layout
		});
		setListener(this);
	}

	public final void onShow()
	{
		setOverlay(main.ui.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
	}

	public final void onHide()
	{
		setOverlay(null);
	}

	public final void updateSoftKeys()
	{
		setOverlay(main.ui.buildCommandMenu(null, "Wybierz", "Wr\u00f3\u0107"));
	}

	public final void onLeftSoftKey()
	{
		main.ui.recentChats.openNewestUnread(null);
	}

	public final void onRightSoftKey()
	{
		main.ui.display.setScreen(returnScreen);
	}

	public final void onItemSelected(TextLabel2 item)
	{
		if(item == chatItem)
		{
			contact.openChat(returnScreen);
			return;
		}
		if(item == descItem)
		{
			if(contact.getStatusNote() == null || contact.getStatusNote().length() == 0)
				return;
			AlertDialog dialog = new AlertDialog(contact.getStatusNote());
			dialog.setModal(true);
			main.ui.alertManager.enqueue(dialog);
			return;
		}
		if(item == contactItem)
		{
			main.ui.display.setScreen(new AddContactForm(contact, true));
			return;
		}
		if(item == catalogItem)
		{
			// Without a loaded profile, only a lookup by the contact's number is sent and the
			// screen stays. With one, the catalog screen shows it.
			if(contact.profile == null)
				main.connection.sendFmNumber(contact.getUin());
			else
				main.ui.display.setScreen(new CatalogScreen(main.ui.display, contact.profile));
			return;
		}
		if(item == previousItem)
		{
			contact.editPreviousMessage(returnScreen);
			return;
		}
		if(item == removeItem)
		{
			// This title is the key handleCommand checks, so both places must use the same string.
			AlertDialog askDialog = new AlertDialog("Czy  na pewno chcesz usun\u0105\u0107 kontakt?");
			askDialog.setTitle("ggRemoveAlert");
			askDialog.setListener(this);
			main.ui.alertManager.enqueueYesNo(askDialog);
		}
	}

	public final void handleCommand(String title, Command cmd)
	{
		// Only a yes answer to the removal dialog acts: the contact is removed and the saved
		// screen is restored, and any other command is ignored.
		if(title.equals("ggRemoveAlert") && cmd == AlertDialog.yesCommand)
		{
			main.contacts.remove(contact);
			main.ui.display.setScreen(returnScreen);
		}
	}

	
	/**
	 * Field initializers run after the superclass constructor returns but before the constructor
	 * body, so main is already set wherever the body uses it.
	 */
	private MainController main = MainController.instance;
}
