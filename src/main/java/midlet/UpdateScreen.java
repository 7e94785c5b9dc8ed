/*
 * Shows the app version and, when settings.isVersionCurrent() returns true, a notice with the days
 * left before an update is required. The left soft key asks through a yes/no alert whether to
 * continue, with AppController as the listener; the right soft key returns to the main screen.
 * Keypad presses are recorded in a buffer. Pressing '#' compares the buffer against fixed digit
 * sequences that toggle console settings, show a device id, set a server token or toggle message
 * acknowledgements, and the buffer is cleared afterwards.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpdateScreen
extends CanvasScreen
implements KeyRefreshable {

    private AppController app;
    private String message;
    /**
     * Set only in the constructor; when true, paint draws the notice.
     */
    private boolean expired;
    // digits of the keys pressed since the last '#'
    private Vector keyBuffer = new Vector();
    private final Font messageFont;
    private final Font textFont;
    /**
     * Soft-key bar; it is non-null only between onShow and onHide.
     */
    private Drawable menu;


    public UpdateScreen(AppController app) {
        super(app.display);
        this.app = app;
        this.messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Settings are read once here, so the notice text does not follow later changes.
        if (app.settings.isVersionCurrent()) {
            this.expired = true;
            this.message = new StringBuffer("Wymagana aktualizacja za ").append(app.settings.getRemainingDays())
                    .append(" dni (").append(app.settings.getExpiryDate()).append(" r.)").toString();
        }
    }

    protected final void paint(Graphics g) {
        int offset = this.getWidth() / 15;
        // Read from the font g carries on entry, before messageFont is set. All rows scale with
        // it: the title at 1.25 baselines, the rule at 2, the version at 3.5 and the notice at 6.
        // A baseline of 12 gives 15, 24, 42 and 72.
        int baseline = g.getFont().getBaselinePosition();

        Image bg = ImageResources.getBackground();
        // fill background
        g.setColor(255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (bg != null) {
            g.drawImage(bg, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        // paint "Aktualizacja"
        g.setFont(this.messageFont);
        g.setColor(16777215);
        g.drawString("Aktualizacja", this.getWidth() / 2, baseline + baseline / 4, Graphics.BASELINE | Graphics.HCENTER);
        int ruleWidth = this.getWidth() - 2 * (this.getWidth() / 6);
        // The rule spans the middle two thirds: a width of 240 gives x = 40 and a length of 160.
        g.fillRect(this.getWidth() / 6, baseline << 1, ruleWidth, 2);

        // paint version text
        g.setFont(this.messageFont);
        g.setColor(0, 0, 0);
        g.drawString("Wersja: " + this.app.appVersion,
                offset, baseline * 3 + baseline / 2,
                Graphics.TOP | Graphics.LEFT);

        if (this.expired) {
            // Wrapped within the width less the left offset.
            ImageResources.drawWrappedText(this.message, g, this.textFont, 16777215,
                    offset,
                    baseline * 5 + baseline,
                    this.getWidth() - offset);
        }
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }

    public final void onLeftSoftKey() {
        AlertDialog dialog = new AlertDialog("Inspiro zostanie wyłączone. Kontynuować?");
        // This title is not shown, since AlertQueue takes its titles from the module byte; it
        // comes back to the listener with the chosen yes or no command.
        dialog.setTitle("UpdateAlert");
        dialog.setListener(this.app);
        AppController.instance.alertManager.enqueueYesNo(dialog);
    }

    public final void onRightSoftKey() {
        this.app.display.setScreen(this.app.mainScreen);
    }

    public final void onShow() {
        this.menu = this.app.buildMenu("Aktualizuj", "Wróć");
    }

    public final void onHide() {
        this.menu = null;
    }

    public final void updateSoftKeys() {
        this.menu = this.app.buildMenu("Aktualizuj", "Wróć");
        this.requestRepaint();
    }

    public final void keyPressed(int code) {
        // admin console key: #
        if (code == Canvas.KEY_POUND) {
            UpdateScreen self = this;

            // matchesSequence needs the buffer to equal the sequence exactly, so extra or missing
            // presses fail the match.
            if (self.matchesSequence(new int[] {5, 6, 6, 7, 6, 5, 2})) {
                // toggle the console
                if (self.app.settings.isConsoleOn()) {
                    self.app.settings.setConsoleOn(false);
                    self.app.alertManager.showAlert("Konsola wyłączona!", AlertType.CONFIRMATION);
                } else {
                    self.app.settings.setConsoleOn(true);
                    self.app.alertManager.showAlert("Konsola włączona!", AlertType.CONFIRMATION);
                }
            } else if (self.matchesSequence(new int[] {7, 6, 8, 6, 2, 3, 7})) {
                // display device ID
                self.app.alertManager.showAlertNoTimeout(
                        "SNumber: " + self.app.settings.buildDeviceId(),
                        true,
                        AlertType.CONFIRMATION);
            } else if (self.matchesSequence(new int[] {6, 3, 6, 8, 5, 6, 6, 7, 6, 5, 2})) {
                // toggle the console menu
                if (self.app.settings.isConsoleMenuOn()) {
                    self.app.settings.setConsoleMenuOn(false);
                    self.app.alertManager.showAlert("Menu konsoli wyłączone!", AlertType.CONFIRMATION);
                } else {
                    self.app.settings.setConsoleMenuOn(true);
                    self.app.alertManager.showAlert("Menu konsoli włączone!", AlertType.CONFIRMATION);
                }
            } else if (self.matchesSequenceAt(0, new int[] {2, 3, 2, 6, 3, 3, 42})) {
                // ADCODE, then '*', then the code digits
                StringBuffer tmp = new StringBuffer();
                // Each remaining entry is appended as its int value, so pressing 1, 2, 3 after the
                // prefix gives the token "123".
                for (int i = 7; i < self.keyBuffer.size(); ++i) {
                    tmp.append(((Integer)self.keyBuffer.elementAt(i)).intValue());
                }
                String token = tmp.toString();
                self.app.settings.setServerToken(token);
                // The token is saved whether or not it equals buildShortId; a match only adds the
                // confirmation alert.
                if (token.equals(self.app.settings.buildShortId())) {
                    self.app.alertManager.showAlert("AdCode OK!", AlertType.CONFIRMATION);
                }
            } else if (self.matchesSequence(new int[] {2, 5, 4, 3, 6, 8, 2, 2, 5}) && self.app.ggModule != null) {
                // ClientAcksTxtMsg
                if (self.app.ggModule.settings.isMessageAcks()) {
                    self.app.ggModule.settings.setMessageAcks(false);
                    self.app.alertManager.showAlert("ClientAcksTxtMsg wyłączone!", AlertType.CONFIRMATION);
                } else {
                    self.app.ggModule.settings.setMessageAcks(true);
                    self.app.alertManager.showAlert("ClientAcksTxtMsg włączone!", AlertType.CONFIRMATION);
                }
            }
            // The buffer is cleared after every '#', matched or not.
            this.keyBuffer.removeAllElements();
            return;
        }
        // number keys
        int entry = 0;
        // Digit characters map to 0 to 9; any other key code is stored unchanged.
        switch (code) {
            case '0': {
                entry = 0;
                break;
            }
            case '1': {
                entry = 1;
                break;
            }
            case '2': {
                entry = 2;
                break;
            }
            case '3': {
                entry = 3;
                break;
            }
            case '4': {
                entry = 4;
                break;
            }
            case '5': {
                entry = 5;
                break;
            }
            case '6': {
                entry = 6;
                break;
            }
            case '7': {
                entry = 7;
                break;
            }
            case '8': {
                entry = 8;
                break;
            }
            case '9': {
                entry = 9;
                break;
            }
            default: {
                entry = code;
                break;
            }
        }
        this.keyBuffer.addElement(new Integer(entry));
    }

    private boolean matchesSequenceAt(int offset, int[] sequence) {
        // Compares the first sequence.length buffer entries from index 0; a shorter buffer makes
        // elementAt throw, which returns false.
        for (int i = 0; i < sequence.length; ++i) {
            Integer integer;
            try {
                integer = (Integer)this.keyBuffer.elementAt(i);
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
            if (integer.intValue() == sequence[i]) continue;
            return false;
        }
        return true;
    }

    private boolean matchesSequence(int[] sequence) {
        // A length mismatch fails before any element is compared.
        if (sequence.length != this.keyBuffer.size()) {
            return false;
        }
        return this.matchesSequenceAt(0, sequence);
    }
}
