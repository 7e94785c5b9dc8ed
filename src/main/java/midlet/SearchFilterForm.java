/*
 * Edits the saved search filter. It shows a criteria checkbox and, when a filter is already saved,
 * gender, age range and contact-goal fields preloaded from it. Save checks the ages and then
 * clears the filter flag, stores the new filter, or queues an error alert. A "Zapisanie"
 * confirmation alert goes through handleCommand to the same saving step. Static accessors give
 * other classes in the package access to the form's items and controller.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SearchFilterForm extends Form implements CommandListener, AlertListener {

	private AppController app;
	private StringItem requiredNote = new StringItem("* - obowiązkowe pola", null);
	private ChoiceGroup goalChoice;
	private ChoiceGroup genderChoice;
	private TextField ageFrom;
	private TextField ageTo;
	private ChoiceGroup criteriaGroup;
	private AlertDialog dataErrorAlert;
	private AlertDialog saveConfirmAlert;
	private AlertDialog ageErrorAlert;
	private Command cancelCommand;
	private Command saveCommand;
	private boolean ageFromValid;
	private boolean ageToValid;
	private SettingsItemListener itemListener;

	public SearchFilterForm(AppController app) {
		super("Filtry Wyszukiwania");

		// Each age field accepts at most two characters, so the values parsed for saveFilter fit
		// in a byte.
		this.ageFrom = new TextField("* Wiek od ", null, 2, TextField.NUMERIC);
		this.ageTo = new TextField("do", null, 2, TextField.NUMERIC);
		this.criteriaGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Kryteria wyszukiwania" }, null);
		this.cancelCommand = new Command("Anuluj", Command.EXIT, 1);
		this.saveCommand = new Command("Zapisz", Command.OK, 1);
		this.itemListener = new SettingsItemListener(this);
		this.app = app;
		this.goalChoice = new ChoiceGroup("Cel kontaktu", Choice.MULTIPLE, new String[] { "Znajomość", "Przyjaźń", "Randka", "Związek" }, null);

		boolean filterSet;
		// Goal checkboxes come from the saved filter when its flag 1 is set, and otherwise from
		// the general settings' goals. Bits 1, 2, 4 and 8 map to checkboxes 0 to 3.
		if (app.settings.searchFilter.hasFlag((byte) 1)) {
			if (app.settings.searchFilter.hasGoal((byte) 1)) {
				goalChoice.setSelectedIndex(0, true);
			}

			if (app.settings.searchFilter.hasGoal((byte) 2)) {
				goalChoice.setSelectedIndex(1, true);
			}

			if (app.settings.searchFilter.hasGoal((byte) 4)) {
				goalChoice.setSelectedIndex(2, true);
			}

			if (app.settings.searchFilter.hasGoal((byte) 8)) {
				goalChoice.setSelectedIndex(3, true);
			}
		}
		else {
			if (app.settings.hasGoal((byte) 1)) {
				goalChoice.setSelectedIndex(0, true);
			}

			if (app.settings.hasGoal((byte) 2)) {
				goalChoice.setSelectedIndex(1, true);
			}

			if (app.settings.hasGoal((byte) 4)) {
				goalChoice.setSelectedIndex(2, true);
			}

			if (app.settings.hasGoal((byte) 8)) {
				goalChoice.setSelectedIndex(3, true);
			}
		}

		filterSet = app.settings.searchFilter.hasFlag((byte) 1);
		// Without a saved filter only the criteria checkbox is shown; gender, age and goal items are
		// appended, and genderChoice is created, only in the else branch.
		if (!filterSet) {
			criteriaGroup.setSelectedIndex(0, false);
			append(criteriaGroup);
		}
		else {
			append(requiredNote);
			criteriaGroup.setSelectedIndex(0, true);
			append(criteriaGroup);
			this.genderChoice = new ChoiceGroup("* Płeć", Choice.POPUP, new String[] { "Kobieta", "Mężczyzna", "Obydwie" }, null);

			// A stored gender code of 2 selects the first entry, 1 the second and 3 the third; any
			// other value leaves the popup's default selection.
			if (app.settings.searchFilter.getGenders((byte) 1) == 2) {
				genderChoice.setSelectedIndex(0, true);
			}
			else if (app.settings.searchFilter.getGenders((byte) 1) == 1) {
				genderChoice.setSelectedIndex(1, true);
			}
			else if (app.settings.searchFilter.getGenders((byte) 1) == 3) {
				genderChoice.setSelectedIndex(2, true);
			}

			append(genderChoice);
			ageFrom.setString(Integer.toString(app.settings.searchFilter.getAgeFrom((byte) 1)));
			ageFrom.setConstraints(TextField.NUMERIC);
			append(ageFrom);
			ageTo.setString(Integer.toString(app.settings.searchFilter.getAgeTo((byte) 1)));
			ageTo.setConstraints(TextField.NUMERIC);
			append(ageTo);
			append(goalChoice);
		}

		String requiredMessage = "Wypełnij wszystkie pola oznaczone gwiazdką '*'";
		String saveMessage = "Czy mam zapisać?";
		String ageMessage = "Błąd w ustawieniach wieku!";

		// All three modal alerts use this form as their listener. handleCommand tells them apart
		// by title and acts only on "Zapisanie".
		dataErrorAlert = new AlertDialog(requiredMessage);
		dataErrorAlert.setTitle("BladDanych");
		dataErrorAlert.setType(AlertType.ERROR);
		dataErrorAlert.setModule((byte) 1);
		dataErrorAlert.setModal(true);
		dataErrorAlert.setListener(this);
		saveConfirmAlert = new AlertDialog(saveMessage);
		saveConfirmAlert.setTitle("Zapisanie");
		saveConfirmAlert.setType(AlertType.ALARM);
		saveConfirmAlert.setModule((byte) 1);
		saveConfirmAlert.setModal(true);
		saveConfirmAlert.setListener(this);
		ageErrorAlert = new AlertDialog(ageMessage);
		ageErrorAlert.setTitle("BladWieku");
		ageErrorAlert.setType(AlertType.ERROR);
		ageErrorAlert.setModule((byte) 1);
		ageErrorAlert.setModal(true);
		ageErrorAlert.setListener(this);
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setItemStateListener(itemListener);
		setCommandListener(this);
	}

	private void validateAges() {
		// An age counts as valid whenever its field is non-empty; its numeric value is not checked
		// here.
		if (ageFrom.getString().length() == 0) {
			ageFromValid = false;
		}
		else {
			ageFromValid = true;
		}

		if ((ageTo.getString().length() == 0) && (!ageTo.getString().equals("0"))) {
			ageToValid = false;
		}
		else {
			ageToValid = true;
		}
	}

	private void saveFilters() {
		boolean newMatch = false;

		if (criteriaGroup.isSelected(0) == false) {
			app.settings.searchFilter.clearFlag((byte) 1);
		}
		else {
			// Goal bits are combined; for example, ticking the first and third boxes gives 1 | 4 =
			// 5.
			byte flags = 0;

			if (goalChoice.isSelected(0)) {
				flags = 1;
			}

			if (goalChoice.isSelected(1)) {
				flags |= 2;
			}

			if (goalChoice.isSelected(2)) {
				flags |= 4;
			}

			if (goalChoice.isSelected(3)) {
				flags |= 8;
			}

			app.settings.searchFilter.setGoals(flags);

			// The popup index maps back to the stored gender code (0 to 2, 1 to 1, 2 to 3), the
			// reverse of the constructor's mapping. The ages are parsed from fields that
			// validateAges has checked only for being non-empty.
			if (genderChoice.getSelectedIndex() == 0) {
				newMatch = app.settings.searchFilter.saveFilter((byte) 1, Byte.parseByte(ageFrom.getString()), Byte
						.parseByte(ageTo.getString()), (byte) 2);
			}
			else if (genderChoice.getSelectedIndex() == 1) {
				newMatch = app.settings.searchFilter.saveFilter((byte) 1, Byte.parseByte(ageFrom.getString()), Byte
						.parseByte(ageTo.getString()), (byte) 1);
			}
			else if (genderChoice.getSelectedIndex() == 2) {
				newMatch = app.settings.searchFilter.saveFilter((byte) 1, Byte.parseByte(ageFrom.getString()), Byte
						.parseByte(ageTo.getString()), (byte) 3);
			}
		}

		// The sound plays only when saveFilter reports true; with criteria off newMatch stays false.
		if (newMatch) {
			app.sound.play(5);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			// With criteria unchecked, validation is skipped entirely and the flag is cleared
			// directly rather than through saveFilters.
			if (criteriaGroup.isSelected(0) == false) {
				app.settings.searchFilter.clearFlag((byte) 1);
				app.display.setScreen(app.mainScreen);
			}
			else {
				validateAges();

				// For example, from 30 to 20 queues the age error and keeps the form open, from 20
				// to 30 saves and returns to the main screen, and an empty field queues the data
				// error.
				if (ageFromValid && ageToValid
						&& Integer.parseInt(ageFrom.getString()) > Integer.parseInt(ageTo.getString())) {
					app.alertManager.enqueue(ageErrorAlert);
				}
				else if (ageFromValid && ageToValid) {
					saveFilters();
					app.display.setScreen(app.mainScreen);
				}
				else {
					app.alertManager.enqueue(dataErrorAlert);
				}
			}

			// This runs after every save attempt, including attempts that ended in an alert.
			app.updateIndicators();
		}
		else if (command == cancelCommand) {
			app.display.setScreen(app.mainScreen);
		}
	}

	/**
	 * Called with the title of an alert this form listens to. A yes on "Zapisanie" checks the
	 * fields and saves, and any other command on that alert just returns to the main screen.
	 * Unlike commandAction, this path does not compare the two ages.
	 */
	public final void handleCommand(String title, Command command) {
		if (title.equals("Zapisanie")) {
			if (command.equals(AlertDialog.yesCommand)) {
				validateAges();

				if (ageFromValid == false || ageToValid == false) {
					// When an age is invalid, the form stays behind the data error alert instead
					// of returning to the main screen.
					app.alertManager.enqueue(dataErrorAlert);
					return;
				}

				saveFilters();
			}

			app.display.setScreen(app.mainScreen);
		}
	}

	/**
	 * These static accessors let other classes in the package read the form's private items and
	 * controller, and replace genderChoice.
	 */
	static ChoiceGroup getCriteriaGroup(final SearchFilterForm form) {
		return form.criteriaGroup;
	}

	static StringItem getRequiredNote(final SearchFilterForm form) {
		return form.requiredNote;
	}

	static ChoiceGroup getGenderChoice(final SearchFilterForm form) {
		return form.genderChoice;
	}

	static void setGenderChoice(final SearchFilterForm form, final ChoiceGroup genderChoice) {
		form.genderChoice = genderChoice;
	}

	static AppController getApp(final SearchFilterForm form) {
		return form.app;
	}

	static TextField getAgeFrom(final SearchFilterForm form) {
		return form.ageFrom;
	}

	static TextField getAgeTo(final SearchFilterForm form) {
		return form.ageTo;
	}

	static ChoiceGroup getGoalChoice(final SearchFilterForm form) {
		return form.goalChoice;
	}
}
