package midlet;

/**
 * Receiver of the XMPP connection's events: connection, login, chat messages, roster contacts,
 * presence and message results; implementers must supply every method.
 */
public interface EventSink {

    public abstract void onDisconnected(String reason);

    public abstract void onCouldNotConnect(String reason);

    public abstract void onAuthenticated(String resource);

    public abstract void onAuthFailed(String reason);

    public abstract void onChatMessage(String from, String nick, long time, String body);

    public abstract void onContact(String jid, String name, String group, String subscription);

    public abstract void onContactsEnd();

    public abstract void onPresence(String from, String show, String status);

    public abstract void onSubscribe(String from);

    public abstract void onUnsubscribe(String from);

    public abstract void onMessageAck(boolean delivered, String jid, int id);
}
