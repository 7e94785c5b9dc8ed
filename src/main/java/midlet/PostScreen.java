package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Ekran z edytorem wiadomości i menu komend */
public final class PostScreen extends ChatPanel implements KeyRefreshable {
    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static Font headerFont;
    public static Font labelFont;
    /** Referencja do obiektu zarządzającego ekranem. */
    private AppController app = AppController.instance;

    /** Edytor wiadomości z tresci. */
    private MessageComposer editor;

    /** Obiekt do którego zostanie wykonany powrót. */
    private Object returnTarget;

    /** Menu komend. */
    private Drawable commandBar;
    private boolean editorOpened;

    /** Tworzy płótno do rysowania i ładuje niezbędne dane. */
    public PostScreen(DisplayCanvas canvas) {
        super(canvas);
        editor = new MessageComposer(canvas);
        setBackgroundColor(0xff);
        setBackground(ImageResources.getBackground());
    }

    /** Pokazuje ekran edytora wiadomości.
     * @param text treść wiadomości */
    public final void showEditor(String text){
        editor.showFor((ChatLog)getText());
        editor.afterSend = this;
        editor.afterCancel = returnTarget;
        editor.setString(text);
        app.display.setScreen(editor);
    }

    /** Wywoływane, kiedy płótno ma stać się aktywne. */
    public final void onLeftSoftKey() {
        ChatLog chat;
        if ((chat = (ChatLog)getText()) != null) {
            chat.onLeftSoftKey();
        }
    }

    /** Wywoływane, kiedy płótno zostanie ukryte. */
    public final void onRightSoftKey() {
        app.display.setScreen(returnTarget);
    }

    /** Wywoływane, kiedy model danych został zaktualizowany. */
    public final void onShow() {
        ChatLog chat;

        if ((chat = (ChatLog) getText()) != null && !editorOpened) {
            chat.onShow();
            if (chat.isEmpty()) {
                editor.showFor((ChatLog)getText());
                editor.afterSend = this;
                editor.afterCancel = returnTarget;
                app.display.setScreen(editor);
            }
        } else {
            editorOpened = false;
        }

        // wygenerowanie menu komend
        commandBar = app.buildCommandMenu(null, "Napisz", "Wróć");
        int contentHeight = getHeight();
        if (commandBar != null) {
            contentHeight -= commandBar.getSize();
        }
        setHeight(contentHeight);
    }

    /** Wywoływane, kiedy model danych zaczyna się ładować. */
    public final void onHide() {
        commandBar = null;

        ChatLog chat;
        if ((chat = (ChatLog) getText()) != null && !editorOpened) {
            chat.onHide();
        }
    }

    /** Aktualizuje menu komend i zwiazane z nim. */
    public final void updateSoftKeys() {
        // wygenerowanie menu komend
        commandBar = app.buildCommandMenu(null, "Napisz", "Wróć");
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
     * @param target obiekt z implementacją interfejsu okna */
    public final void setReturnTarget(Object target) {
        returnTarget = target;
    }

    /** Wywoływane, kiedy naciśnięty zostanie który kolwiek z klawiszy.
     * Obsługa klawiszy.
     * @param keyCode kod klawisza */
    protected final void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == Canvas.FIRE) {
            editor.showFor((ChatLog)getText());
            editorOpened = true;
            app.display.setScreen(editor);
        } else {
            super.keyPressed(keyCode);
        }
    }

}
