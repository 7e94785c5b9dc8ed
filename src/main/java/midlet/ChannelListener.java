package midlet;

/**
 * Callbacks for connection, messages, entries and status of one channel.
 */
public interface ChannelListener {
    String[] listNames();
    void onConnect();
    void onClose();
    void onError();
    void onMessage(String speaker, boolean hasSpeaker, boolean isPrivate);
    void onEntry(String speaker, String name, long value, String text);
    void onStatus(boolean unsupported, String text, int value);
}
