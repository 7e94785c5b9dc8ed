package midlet;

/**
 * Gives an OPEN/CLOSED view of XmppConnection and forwards its events to the ChannelListener, with
 * user ids cut to the part before '@'.
 */
public final class XmppSession implements EventSink {

	public static final byte
			OPEN			= 0,
			CLOSED			= 1;

	private AppController app;
	private ChannelListener listener;
	private XmppConnection connection;


	public XmppSession(ChannelListener listener) {
		this.app = AppController.instance;
		this.listener = listener;
		String pin = app.settings.getDeviceAddress();
		String password = app.settings.getPassword();
		String version = "Nimbra v" + app.appVersion;
		// The credentials read here are read again in onStateChange before each connect, so
		// changed settings take effect.
		connection = new XmppConnection(pin + "@nimbra.example", password, version,
				10, "jabber.nimbra.example", "5222", this);
	}

	public void onStateChange(byte state) {
		switch (state) {
		case OPEN:
			// Opening a session that is already connected does nothing.
			if (connection.isConnected())
				return;
            connection.setUsername(app.settings.getDeviceAddress() + "@nimbra.example");
            connection.setPassword(app.settings.getPassword());
            connection.connect();
			break;
		case CLOSED:
				connection.closeStream();
			break;
		}
	}

	public byte getState() {
		// The state comes only from the connection. No separate state is stored.
		return connection.isConnected() ? OPEN : CLOSED;
	}

	public boolean authenticate(String login, String password) {
		try {
			// Returns false on any exception as well as when sendMessage reports false.
			return connection.sendMessage(login + "@nimbra.example",
					app.settings.getDisplayName(),
					System.currentTimeMillis(), password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void onError(String error) {
		app.log(new StringBuffer("xmppe:onAuth:").append(error).toString());
		app.log("xmppe:onAuth,bp1");
		// Each returned name is added to the roster with the fixed domain appended. A null result
		// adds nothing.
		String[] tmpClients = listener.listNames();
		if (tmpClients == null)
			return;
		for (int i = 0; i < tmpClients.length; ++i)
			connection.addRosterItem(tmpClients[i] + "@nimbra.example", null, null, null);
		app.log("xmppe:onAuth,bp2");
	}

	public void onDebug(String error) {
		app.log(new StringBuffer("xmppe:onAuthFailed:").append(error).toString());
		listener.onConnect();
	}

	public void onMessage(String error) {
		app.log(new StringBuffer("xmppe:onConnFailed: ").append(error).toString());
		listener.onClose();
	}

	public void onWarning(String error) {
		app.log(new StringBuffer("xmppe:onCouldNotConnect: ").append(error).toString());
		listener.onError();
	}

	public void onRecord(String flag, String pin, String nick, String email) {
		app.log(new StringBuffer("xmppe:onContactEvent:").append(flag).append(',').append(pin).append(',').append(nick).append(',').append(email).toString());
	}

	public void onClear() {
		app.log("xmppe:onContactOverEvent");
	}

	public void onEvent(String pin, String nick, long time, String data) {
		app.log(new StringBuffer("xmppe:onMessageEvent:").append(pin).append(',').append(data).toString());
		if (data == null)
			return;

		// For example "123@host" becomes "123".
		pin = bareJid(pin);
		if (nick == null)
			nick = pin;

		listener.onEntry(pin, nick, time, data);
	}

	public void onPlay(String pin, String messageId, String resourceId) {
		app.log(new StringBuffer("xmppe:onStatusEvent:").append(pin).append(',').append(messageId).append(',').append(resourceId).toString());
		// Any messageId other than "na" counts as available.
		listener.onMessage(bareJid(pin), !messageId.equals("na"), false);
	}

	public void onNotice(String pin) {
		app.log(new StringBuffer("xmppe:onSubscribeEvent:").append(pin).toString());
	}

	public void onFailure(String pin) {
		app.log(new StringBuffer("xmppe:onUnsubscribeEvent:").append(pin).toString());
	}

	public void onResult(boolean status, String pin, int id) {
		listener.onStatus(status, bareJid(pin), id);
	}

	private static String bareJid(String s) {
		// keeps only the part before the '@'
		int idx = s.indexOf('@');
		// A string without '@' is returned unchanged.
		if (idx == -1)
			return s;
		return s.substring(0, idx);
	}

}
