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
public final class SettingsForm2 extends Form implements CommandListener {
	/** Kody statusu początkowego, w kolejności pozycji listy; 0 oznacza ostatni status. */
	private static final byte[] statusCodes = { 0, 2, 3, 20, 1 };
	/** Komenda powrotu bez zapisywania ustawień. */
	private final Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
	/** Komenda zapisywania ustawień. */
	private final Command saveCommand = new Command("Zapisz", Command.OK, 1);
	/** Moduł Gadu-Gadu. */
	private MainController gg = AppController.instance.ggModule;
	private UserProfile settings = gg.settings;
	private TextField numberField = new TextField("Numer Gadu-Gadu",
			settings.getUserId() == 0 ? "" : String.valueOf(settings.getUserId()), 9, TextField.NUMERIC);
	private TextField passwordField = new TextField("Hasło", settings.getFirstName(), 40, TextField.PASSWORD);
	private ChoiceGroup statusGroup = new ChoiceGroup("Status początkowy", Choice.POPUP, new String[] {
			"Ostatni", "Dostępny", "Zaraz wracam", "Niewidoczny", "Niedostępny" }, new Image[] { null,
			gg.imageFactory.getAvailIcon(), gg.imageFactory.getBusyIcon(),
			gg.imageFactory.getInvisibleIcon(), gg.imageFactory.getNotAvailIcon() });
	private YesNoChoice privateCheck = new YesNoChoice("Status tylko dla znajomych", settings.isVisible());
	private YesNoChoice reconnectCheck = new YesNoChoice("Automatyczne ponowne łączenie", settings.isOnline());
	private YesNoChoice extendedCheck = new YesNoChoice("Potwierdzenia odbioru wiadomości", settings.isBlocked());
	private YesNoChoice footerCheck = new YesNoChoice("Dopisuj stopkę do opisu", settings.isNotifications());
	private TextField footerField = new TextField("Stopka opisu", settings.getSummary(), 70, TextField.ANY);
	private TextField serverField = new TextField("Serwer (host:port)", settings.getLastName(), 100, TextField.ANY);
	private TextField proxyField = new TextField("Proxy (host:port)", settings.getPhone(), 100, TextField.ANY);
	private TextField urlField = new TextField("Adres appmsg", settings.getAddress(), 200, TextField.ANY);
	private TextField hostField = new TextField("Host appmsg", settings.getWebsite(), 100, TextField.ANY);
	private TextField clientField = new TextField("Nazwa klienta", settings.getOccupation(), 100, TextField.ANY);

	/** Tworzy ekran ustawień. */
	public SettingsForm2() {
		super("Ustawienia Gadu-Gadu");
		for (int i = 0; i < statusCodes.length; i++) {
			if (statusCodes[i] == settings.getStatus()) {
				statusGroup.setSelectedIndex(i, true);
			}
		}
		append(numberField);
		append(passwordField);
		append(statusGroup);
		append(privateCheck);
		append(reconnectCheck);
		append(extendedCheck);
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
		if (command == saveCommand) {
			String number = numberField.getString();
			settings.setUserId(number.length() == 0 ? 0 : Integer.parseInt(number));
			settings.setFirstName(passwordField.getString());
			settings.setStatus(statusCodes[statusGroup.getSelectedIndex()]);
			settings.setVisible(privateCheck.isYes());
			settings.setOnline(reconnectCheck.isYes());
			settings.setBlocked(extendedCheck.isYes());
			settings.setNotifications(footerCheck.isYes());
			settings.setSummary(footerField.getString());
			settings.setLastName(serverField.getString());
			settings.setPhone(proxyField.getString());
			settings.setAddress(urlField.getString());
			settings.setWebsite(hostField.getString());
			settings.setOccupation(clientField.getString());
			gg.connection.setPrivateMode(settings.isVisible());
			gg.connection.setReconnectAllowed(settings.isOnline());
			GGSession.setExtendedFlags(settings.isBlocked());
			gg.connection.setProxyHost(settings.getPhone().length() == 0 ? "mobileproxy.gadu-gadu.pl:1080" : settings.getPhone());
			gg.connection.setAppMsgUrl(settings.getAddress().length() == 0 ? "http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0" : settings.getAddress());
			gg.connection.setAppMsgHost(settings.getWebsite().length() == 0 ? "appmsg.gadu-gadu.pl" : settings.getWebsite());
			gg.connection.setClientName(settings.getOccupation().length() == 0 ? "mgg3.4.1/j2me () uid=-1" : settings.getOccupation());
		}
		/* Wraca do menu głównego, także gdy ustawienia otwarto z ostrzeżenia pozycji "Status". */
		AppController.instance.display.setScreen(AppController.instance.mainScreen);
	}
}
