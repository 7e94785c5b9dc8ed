/*
 * Shows a four-item menu for exchanging data with the service and sends each choice to a screen.
 * The constructor builds the items as a single page and registers this menu as its own listener,
 * so onItemSelected receives picks made directly or through the open command. Download and send
 * first check for registration and a stored password before opening the transfer form. The
 * soft-key overlay is rebuilt on show and on key refresh, and cleared on hide.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Menu pobierania i wysyłania danych do serwisu. */
public final class SyncMenu extends MenuList implements CommandListener, ChoiceListener, KeyRefreshable {
	/** Układ pozycji menu. */
	private MenuLayout menuList;
	/** Kontener odwołań do zewnętrznych obiektów */
	private AppController context;
	/** Element menu pobierania danych z serwisu. */
	private TextLabel2 downloadItem;
	/** Element menu wysyłania danych do serwisu. */
	private TextLabel2 sendItem;
	/** Element menu ustawiania hasła do serwisu. */
	private TextLabel2 passwordItem;
	private TextLabel2 helpItem;
	
	/** Tworzy menu wymiany danych z serwisem. */
	public SyncMenu(AppController c) {
		super(c.display, "Pobierz/Wyślij", false);
		context = c;
		setBackgroundImage(ImageResources.getBackground());
		setBackgroundColor(0x0000ff);
		setCursorImage(c.imageResources.getMainMenuSelection());
		downloadItem = new TextLabel2("Pobierz z mobiq.example", null);
		sendItem = new TextLabel2("Wyślij na mobiq.example", null);
		passwordItem = new TextLabel2("Ustaw hasło", null);
		helpItem = new TextLabel2("Pomoc", null);
		TextLabel2[] items = new TextLabel2[] { downloadItem, sendItem,
				passwordItem, helpItem };
		menuList = new MenuLayout(this, items, null);
		setPages(new MenuLayout[] { menuList });
		setListener(this);
	}
	/** Pokazuje komunikat o funkcji dostępnej po rejestracji. */
	private void showRegistrationAlert() {
		AlertDialog alert = new AlertDialog(
				"Zarejestruj się za darmo w serwisie mobiq.example i ściągnij wersję aplikacji dla zarejestrowanych użytkowników, aby móc korzystać z tej funkcji!");
		alert.setType(AlertType.WARNING);
		alert.setModal(true);
		alert.setTitle("regAlert");
		context.alertManager.enqueue(alert);
	}
	public void onShow() {
		setOverlay(context.buildCommandMenu(null, "Wybierz", "Wróć"));
	}
	public void onHide() {
		setOverlay(null);
	}
	public void updateSoftKeys() {
		setOverlay(context.buildCommandMenu(null, "Wybierz", "Wróć"));
	}

	public void onItemSelected(TextLabel2 item) {
		if (item.equals(downloadItem)) {
			// An empty address shows a modal registration warning and stops. An empty password
			// opens the account form instead of starting a transfer.
			if (context.settings.isEmptyAddress()) {
				showRegistrationAlert();
				return;
			} else if (context.settings.getPassword().length() == 0) {
				// Mode 1 is the same value passed to DataTransferForm for download. Send uses 2
				// and the password item uses 0.
				context.display.setScreen(new AccountForm(context, (byte) 1));
			} else {
				// The main screen is made current before the transfer form is constructed, so
				// while that form is built the displayed screen is the main screen, not this menu.
				context.display.setScreen(context.mainScreen);
				context.display.setScreen(new DataTransferForm(context,
						this, (byte) 1));
			}
		} else if (item.equals(sendItem)) {
			if (context.settings.isEmptyAddress()) {
				showRegistrationAlert();
				return;
			} else if (context.settings.getPassword().length() == 0) {
				context.display.setScreen(new AccountForm(context, (byte) 2));
			} else {
				context.display.setScreen(context.mainScreen);
				context.display.setScreen(new DataTransferForm(context,
						this, (byte) 2));
			}
		} else if (item.equals(passwordItem)) {
			context.display.setScreen(new AccountForm(context, (byte) 0));
		} else if (item.equals(helpItem)) {
			// HelpForm is created before setScreen runs, so the screen it records for its right
			// soft key is whatever is displayed at this moment.
			context.display.setScreen(new HelpForm(context.display));
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Commands are matched by equals against the static commands of ResultListScreen, not
		// against commands of its own.
		if (c.equals(ResultListScreen.openCommand)) {
			TextLabel2 selected = getSelectedItem();
			if (selected != null) {
				onItemSelected(selected);
			}
		} else if (c.equals(ResultListScreen.backCommand)) {
			// Back goes through onRightSoftKey, which returns to the main screen.
			onRightSoftKey();
		}
	}
	
	public void onLeftSoftKey() {
		context.recentChats.openNewestUnread(this);
	}

	public void onRightSoftKey() {
		context.display.setScreen(context.mainScreen);
	}
}
