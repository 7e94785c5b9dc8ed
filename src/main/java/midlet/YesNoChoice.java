package midlet;

import javax.microedition.lcdui.ChoiceGroup;

public final class YesNoChoice extends ChoiceGroup {
    public YesNoChoice(String label, boolean selected) {
        // 4 is Choice.POPUP. Index 0 means yes, as isYes expects.
        super(label, 4, new String[]{"Tak", "Nie"}, null);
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
