/*
 * Builds a form whose items are filled from the Gadu-Gadu module's UserProfile when the form is
 * constructed, so it shows the values current at that moment. Saving writes each item back to the
 * profile and then pushes the connection-related values to gg.connection, using built-in defaults
 * for empty strings. Save and cancel both end on the main screen, so cancelling simply discards
 * the edits.
 */
package midlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** Panel ustawień Gadu-Gadu. */
public final class GGSettingsForm extends Form implements CommandListener {
	/** Kody statusu początkowego, w kolejności pozycji listy; 0 oznacza ostatni status. */
	private static final byte[] statusCodes = { 0, 2, 3, 20, 1 };
	/** Komenda powrotu bez zapisywania ustawień. */
	private final Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
	/** Komenda zapisywania ustawień. */
	private final Command saveCommand = new Command("Zapisz", Command.OK, 1);
	/** Moduł Gadu-Gadu. */
	private MainController gg = AppController.instance.ggModule;
	/**
	 * Field initializers run in declaration order, so gg must be set before settings, and settings
	 * before the items that read it.
	 */
	private UserProfile settings = gg.settings;
	/**
	 * A stored id of 0 shows as an empty field. Nine digits keep any entry below the int limit,
	 * e.g. 999999999 still parses.
	 */
	private TextField numberField = new TextField("Numer Gadu-Gadu",
			settings.getUserId() == 0 ? "" : String.valueOf(settings.getUserId()), 9, TextField.NUMERIC);
	private TextField passwordField = new TextField("Hasło", settings.getPassword(), 40, TextField.PASSWORD);
	/**
	 * Entries must line up with statusCodes index by index, e.g. the entry at index 3 stores code
	 * 20.
	 */
	private ChoiceGroup statusGroup = new ChoiceGroup("Status początkowy", Choice.POPUP, new String[] {
			"Ostatni", "Dostępny", "Zaraz wracam", "Niewidoczny", "Niedostępny" }, new Image[] { null,
			gg.statusIcons.getAvailIcon(), gg.statusIcons.getBusyIcon(),
			gg.statusIcons.getInvisibleIcon(), gg.statusIcons.getNotAvailIcon() });
	private YesNoChoice privateCheck = new YesNoChoice("Status tylko dla znajomych", settings.isFriendsOnly());
	private YesNoChoice reconnectCheck = new YesNoChoice("Automatyczne ponowne łączenie", settings.isAutoReconnect());
	private YesNoChoice acksCheck = new YesNoChoice("Potwierdzenia odbioru wiadomości", settings.isMessageAcks());
	private YesNoChoice footerCheck = new YesNoChoice("Dopisuj stopkę do opisu", settings.isFooterOn());
	private TextField footerField = new TextField("Stopka opisu", settings.getFooter(), 70, TextField.ANY);
	private TextField serverField = new TextField("Serwer (host:port)", settings.getServer(), 100, TextField.ANY);
	private TextField proxyField = new TextField("Proxy (host:port)", settings.getProxy(), 100, TextField.ANY);
	private TextField urlField = new TextField("Adres appmsg", settings.getAppMsgUrl(), 200, TextField.ANY);
	private TextField hostField = new TextField("Host appmsg", settings.getAppMsgHost(), 100, TextField.ANY);
	private TextField clientField = new TextField("Nazwa klienta", settings.getClientName(), 100, TextField.ANY);

	/** Tworzy ekran ustawień. */
	public GGSettingsForm() {
		super("Ustawienia Gadu-Gadu");
		// Selects the entry whose code equals the stored start status. If none matches, the popup
		// keeps its first entry selected.
		for (int i = 0; i < statusCodes.length; i++) {
			if (statusCodes[i] == settings.getStartStatus()) {
				statusGroup.setSelectedIndex(i, true);
			}
		}
		// Append order is the on-screen order of the items.
		append(numberField);
		append(passwordField);
		append(statusGroup);
		append(privateCheck);
		append(reconnectCheck);
		append(acksCheck);
		append(footerCheck);
		append(footerField);
		append(serverField);
		append(proxyField);
		append(urlField);
		append(hostField);
		append(clientField);
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Zapisuje ustawienia i od razu przekazuje je połączeniu, tak jak MainController przy starcie;
	 * puste pola oznaczają wartości domyślne.
	 */
	public void commandAction(Command command, Displayable d) {
		// Cancel skips this block and only switches screens, so the settings stay unchanged.
		if (command == saveCommand) {
			String number = numberField.getString();
			// An empty field stores 0, the same value the constructor shows as empty.
			settings.setUserId(number.length() == 0 ? 0 : Integer.parseInt(number));
			settings.setPassword(passwordField.getString());
			// The selected index is used directly as an index into statusCodes, so the list and
			// the array must have the same length.
			settings.setStartStatus(statusCodes[statusGroup.getSelectedIndex()]);
			settings.setFriendsOnly(privateCheck.isYes());
			settings.setAutoReconnect(reconnectCheck.isYes());
			settings.setMessageAcks(acksCheck.isYes());
			settings.setFooterOn(footerCheck.isYes());
			settings.setFooter(footerField.getString());
			// The server value is stored here but is not passed to the connection in this method.
			settings.setServer(serverField.getString());
			settings.setProxy(proxyField.getString());
			settings.setAppMsgUrl(urlField.getString());
			settings.setAppMsgHost(hostField.getString());
			settings.setClientName(clientField.getString());
			// The connection gets values read back from settings, not from the items, so it
			// receives exactly what was stored.
			gg.connection.setPrivateMode(settings.isFriendsOnly());
			gg.connection.setReconnectAllowed(settings.isAutoReconnect());
			// Message acknowledgements are set through a static setter on GGSession, not on the
			// connection object.
			GGSession.setMessageAcks(settings.isMessageAcks());
			// An empty value is replaced by a default only for the connection. The stored setting
			// stays empty, so the form reopens with a blank field.
			gg.connection.setProxyHost(settings.getProxy().length() == 0 ? "mobileproxy.gadu-gadu.pl:1080" : settings.getProxy());
			gg.connection.setAppMsgUrl(settings.getAppMsgUrl().length() == 0 ? "http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0" : settings.getAppMsgUrl());
			gg.connection.setAppMsgHost(settings.getAppMsgHost().length() == 0 ? "appmsg.gadu-gadu.pl" : settings.getAppMsgHost());
			gg.connection.setClientName(settings.getClientName().length() == 0 ? "mgg3.4.1/j2me () uid=-1" : settings.getClientName());
		}
		/* Wraca do menu głównego, także gdy ustawienia otwarto z ostrzeżenia pozycji "Status". */
		AppController.instance.display.setScreen(AppController.instance.mainScreen);
	}
}
