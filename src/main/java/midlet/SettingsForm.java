package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/** Panel ustawień. */
public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, AlertListener {
	/** Komenda powrotu bez zapisywania ustawień. */
	private final Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
	/** Komenda zapisywania ustawień. */
	private final Command saveCommand = new Command("Zapisz", Command.OK, 1);
	/** Komenda usuwania archiwum rozmów. */
	private final Command deleteArchivesCommand = new Command("Usuń archiwa rozmów", Command.ITEM, 1);
	/** Ekran, do którego wraca się po zamknięciu ustawień. */
	private Object returnScreen;
	/** Kontener odwołań do zewnętrznych obiektów. */
	private AppController context = AppController.instance;
	/** Pole wyboru dźwięku powiadomienia o nowej wiadomości. */
	private YesNoChoice soundCheck = new YesNoChoice("Dźwięk nowej wiadomości", context.settings.isMessageSoundOn());
	/** Pole wyboru wibracji powiadomienia o nowej wiadomości. */
	private YesNoChoice vibrateCheck = new YesNoChoice("Wibracje nowej wiadomości", context.settings.isMessageVibrateOn());
	/** Pole wyboru dźwięku powiadomienia o nowej osobie w zasięgu. */
	private YesNoChoice personSoundCheck = new YesNoChoice("Dźwięk nowej osoby w zasięgu", context.settings.isPersonSoundOn());
	/** Pole wyboru wibracji powiadomienia o nowej osobie w zasięgu. */
	private YesNoChoice personVibrateCheck = new YesNoChoice("Wibracje nowej osoby w zasięgu", context.settings.isPersonVibrateOn());
	/** Pole wyboru wysyłania wiadomości bez polskich znaków. */
	private YesNoChoice noPolishCheck;
	/** Pole wyboru wyświetlania zegara. */
	private YesNoChoice clockCheck;
	/** Pole wyboru automatycznego skanowania otoczenia. */
	private YesNoChoice autoScanCheck;
	/** Pole wyboru synchronizacji kontaktów przy starcie. */
	private YesNoChoice syncCheck;
	/** Pole wyboru modułu Otoczenie. */
	private YesNoChoice environmentCheck;
	/** Pole wyboru modułu Gadu-Gadu. */
	private YesNoChoice ggCheck;
 /** Pole wyboru modułu SzybkaRandka. */
	private YesNoChoice dateCheck;
	/** Lista rozwijana wyboru rozmiaru czcionki. */
	private ChoiceGroup fontGroup = new ChoiceGroup("Wielkość czcionki", Choice.POPUP,
			new String[] { "Mała", "Średnia", "Duża" }, null);
	/** Lista rozwijana wyboru statusu początkowego. */
	private ChoiceGroup statusGroup;
	/** Przycisk usuwania archiwów rozmów. */
	private StringItem deleteItem;
	/** Czy zmieniono ustawienia widoczne dopiero po ponownym uruchomieniu. */
	private boolean changed;
	/** Tworzy ekran ustawień. */
	public SettingsForm() {
		super("Ustawienia");
		// Font sizes other than small, medium and large leave the list's default selection.
		switch (context.settings.getFontSize()) {
		case Font.SIZE_MEDIUM:
			fontGroup.setSelectedIndex(1, true);
			break;
		case Font.SIZE_SMALL:
			fontGroup.setSelectedIndex(0, true);
			break;
		case Font.SIZE_LARGE:
			fontGroup.setSelectedIndex(2, true);
			break;
		}
		// Each field here is created from a settings getter and saved with a matching setter in
		// commandAction. Both sides must change together.
		noPolishCheck = new YesNoChoice("Wysyłanie bez polskich znaków", context.settings.isStripPolish());
		clockCheck = new YesNoChoice("Pokaż zegar", context.settings.isClockVisible());
		environmentCheck = new YesNoChoice("Moduł Otoczenie", context.settings.isOtoczenieOn());
		ggCheck = new YesNoChoice("Moduł Gadu-Gadu", context.settings.isGgOn());
		dateCheck = new YesNoChoice("Moduł SzybkaRandka", context.settings.isSzybkaRandkaOn());
		autoScanCheck = new YesNoChoice("Automatycznie skanuj otoczenie", context.settings.isAutoScan());
		statusGroup = new ChoiceGroup("Status początkowy", Choice.POPUP, new String[] {
				"Połączony", "Niepołączony" }, new Image[] {
				context.imageResources.getStatusConnected(),
				context.imageResources.getStatusNotConnected() });
		// Priority 0 maps to "connected" and 1 to "not connected". Any other value leaves the
		// default selection.
		switch (context.settings.getStartStatus()) {
		case 0:
			statusGroup.setSelectedIndex(0, true);
			break;
		case 1:
			statusGroup.setSelectedIndex(1, true);
			break;
		}
		syncCheck = new YesNoChoice("Synchronizuj kontakty z serwisem, przy starcie Mobiq",
				context.settings.isSyncAtStart());
		deleteItem = new StringItem(null, "Usuń archiwa rozmów", Item.BUTTON);
		deleteItem.setDefaultCommand(deleteArchivesCommand);
		deleteItem.setItemCommandListener(this);
		append(soundCheck);
		append(vibrateCheck);
		// Fields that are not appended are still written back in commandAction, using the values
		// they were created with.
		if (context.settings.isOtoczenieActive()) {
			append(personSoundCheck);
			append(personVibrateCheck);
		}
		append(fontGroup);
		append(noPolishCheck);
		append(clockCheck);
		append(environmentCheck);
		append(ggCheck);
		if (context.settings.isOtoczenieActive()) {
			if (context.settings.isBtAvailable()) {
				append(autoScanCheck);
			}
			append(statusGroup);
			if (!context.settings.isEmptyAddress()) {
				append(syncCheck);
			}
		}
		append(deleteItem);
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		/* Zapamiętuje ekran, do którego należy wrócić. */
		returnScreen = context.display.getScreen();
	}
	/**
	 * Obsługuje komendy formularza: {@link #saveCommand} zapisuje ustawienia,
	 * {@link #cancelCommand} wraca bez zapisywania.
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == saveCommand) {
			// At least one of the two modules must stay on. Nothing is saved and the form stays
			// open.
			if (!environmentCheck.isYes() && !ggCheck.isYes()) {
				AlertDialog modulesAlert = new AlertDialog("Co najmniej jeden z modułów musi być aktywny!");
				modulesAlert.setModal(true);
				modulesAlert.setType(AlertType.ERROR);
				context.alertManager.enqueue(modulesAlert);
				return;
			}
			/* Ustawia dźwięki. */
			context.settings.setMessageSoundOn(soundCheck.isYes());
			context.settings.setMessageVibrateOn(vibrateCheck.isYes());
			context.settings.setPersonSoundOn(personSoundCheck.isYes());
			context.settings.setPersonVibrateOn(personVibrateCheck.isYes());
			/* Ustawia rozmiar czcionki. */
			switch (fontGroup.getSelectedIndex()) {
			case 0:
				context.settings.setFontSize(Font.SIZE_SMALL);
				break;
			case 1:
				context.settings.setFontSize(Font.SIZE_MEDIUM);
				break;
			case 2:
				context.settings.setFontSize(Font.SIZE_LARGE);
				break;
			}
			
			context.settings.setStripPolish(noPolishCheck.isYes());
			context.settings.setClockVisible(clockCheck.isYes());
			// The old value is compared before the setter runs. After the setter the two would
			// always be equal.
			if (context.settings.isOtoczenieOn() != environmentCheck.isYes()) {
				/* Ekran wyświetla komunikat po zapisaniu ustawień. */
				changed = true;
			}
			context.settings.setOtoczenieOn(environmentCheck.isYes());
			if (context.settings.isGgOn() != ggCheck.isYes()) {
				/* Ekran wyświetla komunikat po zapisaniu ustawień. */
				changed = true;
			}
			context.settings.setGgOn(ggCheck.isYes());
			if (context.settings.isSzybkaRandkaOn() != dateCheck.isYes()) {
				/* Ekran wyświetla komunikat po zapisaniu ustawień. */
				changed = true;
			}
			context.settings.setSzybkaRandkaOn(dateCheck.isYes());
			context.settings.setAutoScan(autoScanCheck.isYes());
			switch (statusGroup.getSelectedIndex()) {
			case 0:
				context.settings.setStartStatus((byte) 0);
				break;
			case 1:
				context.settings.setStartStatus((byte) 1);
				break;
			}
			context.settings.setSyncAtStart(syncCheck.isYes());
			if (changed) {
				/* Informuje o konieczności ponownego uruchomienia aplikacji. */
				AlertDialog alert = new AlertDialog("Niektóre zmiany będą widoczne dopiero po uruchomieniu ponownie Mobiq.");
				alert.setModal(true);
				alert.setType(AlertType.WARNING);
				// With this as listener, closing the warning calls handleCommand, which returns to
				// the previous screen.
				alert.setListener(this);
				context.alertManager.enqueue(alert);
			} else {
				context.display.setScreen(returnScreen);
			}
		} else if (command == cancelCommand) {
			context.display.setScreen(returnScreen);
		}
	}
	/**
	 * Obsługuje komendę {@link #deleteArchivesCommand}: usuwa archiwa rozmów.
	 */
	public void commandAction(Command command, Item item) {
		if (command == deleteArchivesCommand) {
			// Each deletion has its own try, so an archive not made yet does not keep the other. The
			// confirmation is shown either way.
			try {
				RecordStore.deleteRecordStore("GGArchive");
			} catch (Exception e) {
			}
			try {
				RecordStore.deleteRecordStore("Archive");
			} catch (Exception e) {
			}
			context.alertManager.showAlert("Archiwa rozmów usunięte!", AlertType.CONFIRMATION);
		}
	}
	/**
	 * Wraca do poprzedniego ekranu po zamknięciu komunikatu.
	 *
	 * @see AlertListener
	 */
	public void handleCommand(String label, Command command) {
		context.display.setScreen(returnScreen);
	}
}
