package midlet;

/**
 * A conversation shown on the chat screen. Subclasses send typed text and handle the screen being
 * shown or hidden and its left soft key.
 */
public abstract class ChatLog extends MessageLog {

    protected abstract void sendText(String text);

    protected abstract void onShow();

    protected abstract void onHide();

    protected abstract void onLeftSoftKey();
}
