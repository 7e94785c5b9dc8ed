/*
 * Rebuilds the search-filter form whenever its criteria group changes. With option 0 unchecked,
 * only that group stays. With it checked, the form gets a required-field note, the group, a gender
 * popup and two numeric age fields loaded from the stored filter, and the goal choice. Changes to
 * any other item are ignored.
 */
package midlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

final class SettingsItemListener implements ItemStateListener {

	private SearchFilterForm form;

	SettingsItemListener(SearchFilterForm form) {
		this.form = form;
	}

	public final void itemStateChanged(Item item) {
		if(item.equals(SearchFilterForm.getCriteriaGroup(form))) {
			if(!SearchFilterForm.getCriteriaGroup(form).isSelected(0)) {
				// Every item is removed first because an Item already owned by a form cannot be
				// appended again, and the form is rebuilt in a fixed order.
				form.deleteAll();
				form.append(SearchFilterForm.getCriteriaGroup(form));
			} else {
				form.deleteAll();
				form.append(SearchFilterForm.getRequiredNote(form));
				form.append(SearchFilterForm.getCriteriaGroup(form));
				// A new POPUP group is built on every change. Stored gender 2, 1 and 3 select
				// indexes 0, 1 and 2; any other value leaves no explicit choice.
				SearchFilterForm.setGenderChoice(form, new ChoiceGroup("* P\u0142e\u0107", Choice.POPUP, new String[] {"Kobieta", "M\u0119\u017cczyzna", "Obydwie"}, null));
				if(SearchFilterForm.getApp(form).settings.searchFilter.getGenders((byte) 1) == 2) {
					SearchFilterForm.getGenderChoice(form).setSelectedIndex(0, true);
				} else if(SearchFilterForm.getApp(form).settings.searchFilter.getGenders((byte) 1) == 1) {
					SearchFilterForm.getGenderChoice(form).setSelectedIndex(1, true);
				} else if(SearchFilterForm.getApp(form).settings.searchFilter.getGenders((byte) 1) == 3) {
					SearchFilterForm.getGenderChoice(form).setSelectedIndex(2, true);
				}
				form.append(SearchFilterForm.getGenderChoice(form));
				// The age fields are reloaded from the stored filter on every rebuild, so any text
				// typed earlier is replaced by the stored value.
				SearchFilterForm.getAgeFrom(form).setString(Integer.toString(SearchFilterForm.getApp(form).settings.searchFilter.getAgeFrom((byte) 1)));
				// The age fields accept digits only.
				SearchFilterForm.getAgeFrom(form).setConstraints(TextField.NUMERIC);
				form.append(SearchFilterForm.getAgeFrom(form));
				SearchFilterForm.getAgeTo(form).setString(Integer.toString(SearchFilterForm.getApp(form).settings.searchFilter.getAgeTo((byte) 1)));
				SearchFilterForm.getAgeTo(form).setConstraints(TextField.NUMERIC);
				form.append(SearchFilterForm.getAgeTo(form));
				form.append(SearchFilterForm.getGoalChoice(form));
			}
		}
	}

}
