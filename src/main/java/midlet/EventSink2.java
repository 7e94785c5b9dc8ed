package midlet;

/**
 * Subclasses must handle text, open, close and error events.
 */
public abstract class EventSink2 extends MessageLog {

    protected abstract void onText(String text);

    protected abstract void onOpen();

    protected abstract void onClose();

    protected abstract void onError();
}
