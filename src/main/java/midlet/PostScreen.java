package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/** Ekran z edytorem wiadomości i menu komend */
public final class PostScreen extends ChatPanel implements KeyRefreshable {
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static Font italicFont = Font.getFont(0, 2, 8);
    public static Font headerFont;
    public static Font labelFont;
    /** Referencja do obiektu zarządzającego ekranem. */
    private AppController display = AppController.instance;

    /** Edytor wiadomości z tresci. */
    private MessageComposer editor;

    /** Obiekt do którego zostanie wykonany powrót. */
    private Object returnTarget;

    /** Menu komend. */
    private Drawable commandBar;
    private boolean keyBackPressed;

    /** Tworzy płótno do rysowania i ładuje niezbędne dane. */
    public PostScreen(DisplayCanvas canvas) {
        super(canvas);
        editor = new MessageComposer(canvas);
        resetColor(0xff);
        setBackground(ImageResources.getBackground());
    }

    /** Pokazuje ekran edytora wiadomości.
     * @param value treść wiadomości */
    public final void showEditor(String value){
        editor.showFor((ChatLog)getText());
        editor.session = this;
        editor.sessionCopy = returnTarget;
        ((TextBox) editor).setString(value);
        display.display.setScreen(editor);
    }

    /** Wywoływane, kiedy płótno ma stać się aktywne. */
    public final void onLeftSoftKey() {
        ChatLog sink;
        if ((sink = (ChatLog)getText()) != null) {
            sink.onLeftSoftKey();
        }
    }

    /** Wywoływane, kiedy płótno zostanie ukryte. */
    public final void onRightSoftKey() {
        display.display.setScreen(returnTarget);
    }

    /** Wywoływane, kiedy model danych został zaktualizowany. */
    public final void onShow() {
        ChatLog sink;

        if ((sink = (ChatLog) getText()) != null && !keyBackPressed) {
            sink.onShow();
            if (sink.isEmpty()) {
                editor.showFor((ChatLog)getText());
                editor.session = this;
                editor.sessionCopy = returnTarget;
                display.display.setScreen(editor);
            }
        } else {
            keyBackPressed = false;
        }

        // wygenerowanie menu komend
        commandBar = display.buildCommandMenu(null, "Napisz", "Wróć");
        int contentHeight = getHeight();
        if (commandBar != null) {
            contentHeight -= commandBar.getSize();
        }
        setHeight(contentHeight);
    }

    /** Wywoływane, kiedy model danych zaczyna się ładować. */
    public final void onHide() {
        commandBar = null;

        ChatLog sink;
        if ((sink = (ChatLog) getText()) != null && !keyBackPressed) {
            sink.onHide();
        }
    }

    /** Aktualizuje menu komend i zwiazane z nim. */
    public final void updateSoftKeys() {
        // wygenerowanie menu komend
        commandBar = display.buildCommandMenu(null, "Napisz", "Wróć");
        int contentHeight = getHeight();
        if (commandBar != null) {
            contentHeight -= commandBar.getSize();
        }
        setHeight(contentHeight);

        requestRepaint();
    }

    /** Rysuje ekran. */
    public final void paint(Graphics g) {
        super.paint(g);

        if (commandBar != null) {
            commandBar.paint(g);
        }
    }

    /** Ustawia obiekt, który zostanie wywołany po powrocie z edytora.
     * @param obj obiekt z implementacją interfejsu okna */
    public final void setReturnTarget(Object obj) {
        returnTarget = obj;
    }

    /** Wywoływane, kiedy naciśnięty zostanie który kolwiek z klawiszy.
     * Obsługa klawiszy.
     * @param keyCode kod klawisza */
    protected final void keyPressed(int keyCode) {
        int gameAction;

        if ((gameAction = getGameAction(keyCode)) == 8) {
            editor.showFor((ChatLog)getText());
            keyBackPressed = true;
            display.display.setScreen(editor);
        } else {
            super.keyPressed(keyCode);
        }
    }

}
