/*
 * A popup choice of "Tak" and "Nie": the constructor preselects index 0 or 1 from a boolean, and
 * isYes reports whether index 0 is selected.
 */
package midlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class YesNoChoice extends ChoiceGroup {
    public YesNoChoice(String label, boolean selected) {
        // Index 0 means yes, as isYes expects.
        super(label, Choice.POPUP, new String[]{"Tak", "Nie"}, null);
        if (selected) {
            setSelectedIndex(0, true);
        } else {
            setSelectedIndex(1, true);
        }
    }

    public final boolean isYes() {
        return getSelectedIndex() == 0;
    }
}
