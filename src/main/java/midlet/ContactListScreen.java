/*
 * Shows the stored contacts as a single-page menu and routes its soft keys: selecting an entry
 * opens an edit form for that contact, the left key opens an add form and the right key returns to
 * the main screen.
 */
package midlet;

public final class ContactListScreen extends MenuList implements ChoiceListener, KeyRefreshable {

	private MainController controller = MainController.instance;

	public ContactListScreen(DisplayCanvas display) {
		super(display, "Kontakty", false);

		setBackgroundImage(ImageResources.getBackground());

		setBackgroundColor(255);
		setCursorImage(controller.ui.imageResources
				.getMainMenuSelection());

		// The only page lists the contact records, and its minimum width is the width of the
		// not-available status icon.
		MenuLayout layout = new MenuLayout(this, controller.contacts.getRecords(), null);

		layout.setMinWidth(controller.statusIcons.getNotAvailIcon().getWidth());
		setPages(new MenuLayout[] { layout });

		setListener(this);
	}

    final public void onItemSelected(TextLabel2 item) {
        controller.ui.display.setScreen(new ContactEditForm(controller.ui.display, (ChatContact) item));
    }

    final public void onShow() {
        setOverlay(controller.ui.buildCommandMenu("Dodaj", "Wybierz", "Wróć"));
    }

    final public void onHide() {
        setOverlay(null);
    }

	public final void updateSoftKeys()
	{
		setOverlay(controller.ui.buildCommandMenu("Dodaj", "Wybierz", "Wróć"));
	}

	final protected void onLeftSoftKey()
	{
		ChatContact contact = (ChatContact) getSelectedItem();

		// A contact is passed to AddContactForm only when one is selected and its status is 0;
		// otherwise the form gets null.
		if ((contact == null) || (contact.getStatus() != 0)) {
			contact = null;
		}

		controller.ui.display.setScreen(new AddContactForm(contact, false));
	}

    final protected void onRightSoftKey() {
        controller.ui.display.setScreen(controller.ui.mainScreen);
    }
}
