package midlet;

/**
 * Callbacks for login, connection, presence, chat messages and message results of one channel.
 */
public interface ChannelListener {
    String[] onLoggedIn();
    void onLoginFailed();
    void onDisconnected();
    void onCouldNotConnect();
    void onPresence(String pin, boolean available, boolean waiting);
    void onChatMessage(String pin, String nick, long time, String text);
    void onMessageAck(boolean delivered, String pin, int id);
}
