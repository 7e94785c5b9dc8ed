/*
 * Adapts an XmppConnection to the app. It maps the OPEN and CLOSED requests onto connecting or
 * closing the stream, and builds addresses by appending a fixed domain to a device address. It
 * also turns connection events into ChannelListener calls with the domain stripped. No state is
 * kept here: getState asks the connection each time, and most events are only logged.
 */
package midlet;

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
		// Credentials are read here and again on every OPEN request, so a password changed in
		// settings is used on the next connect.
		String pin = app.settings.getDeviceAddress();
		String password = app.settings.getPassword();
		String version = "Nimbra v" + app.appVersion;
		connection = new XmppConnection(pin + "@nimbra.example", password, version,
				10, "jabber.nimbra.example", "5222", this);
	}

	public void onStateChange(byte state) {
		switch (state) {
		case OPEN:
			// An OPEN request on a live connection does nothing, so repeated requests do not
			// reconnect.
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
		return connection.isConnected() ? OPEN : CLOSED;
	}

	public boolean sendMessage(String pin, String text) {
		try {
			// Prints the trace and returns false if the connection throws.
			return connection.sendMessage(pin + "@nimbra.example",
					app.settings.getDisplayName(),
					System.currentTimeMillis(), text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void onAuthenticated(String resource) {
		app.log(new StringBuffer("xmppe:onAuth:").append(resource).toString());
		app.log("xmppe:onAuth,bp1");
		// The listener may return null to skip roster setup; otherwise each name is added to the
		// connection's roster under the fixed domain.
		String[] names = listener.onLoggedIn();
		if (names == null)
			return;
		for (int i = 0; i < names.length; ++i)
			connection.addRosterItem(names[i] + "@nimbra.example", null, null, null);
		app.log("xmppe:onAuth,bp2");
	}

	public void onAuthFailed(String reason) {
		app.log(new StringBuffer("xmppe:onAuthFailed:").append(reason).toString());
		listener.onLoginFailed();
	}

	public void onDisconnected(String reason) {
		app.log(new StringBuffer("xmppe:onConnFailed: ").append(reason).toString());
		listener.onDisconnected();
	}

	public void onCouldNotConnect(String reason) {
		app.log(new StringBuffer("xmppe:onCouldNotConnect: ").append(reason).toString());
		listener.onCouldNotConnect();
	}

	public void onContact(String jid, String name, String group, String subscription) {
		app.log(new StringBuffer("xmppe:onContactEvent:").append(jid).append(',').append(name).append(',').append(group).append(',').append(subscription).toString());
	}

	public void onContactsEnd() {
		app.log("xmppe:onContactOverEvent");
	}

	public void onChatMessage(String pin, String nick, long time, String data) {
		app.log(new StringBuffer("xmppe:onMessageEvent:").append(pin).append(',').append(data).toString());
		// Messages without a body are dropped.
		if (data == null)
			return;

		pin = bareJid(pin);
		// A missing nick falls back to the sender's bare address part.
		if (nick == null)
			nick = pin;

		listener.onChatMessage(pin, nick, time, data);
	}

	public void onPresence(String pin, String show, String status) {
		app.log(new StringBuffer("xmppe:onStatusEvent:").append(pin).append(',').append(show).append(',').append(status).toString());
		// Any show other than "na" counts as available.
		listener.onPresence(bareJid(pin), !show.equals("na"), false);
	}

	public void onSubscribe(String pin) {
		app.log(new StringBuffer("xmppe:onSubscribeEvent:").append(pin).toString());
	}

	public void onUnsubscribe(String pin) {
		app.log(new StringBuffer("xmppe:onUnsubscribeEvent:").append(pin).toString());
	}

	public void onMessageAck(boolean delivered, String pin, int id) {
		listener.onMessageAck(delivered, bareJid(pin), id);
	}

	/**
	 * For example "abc@host/res" gives "abc", and a string with no '@' comes back unchanged.
	 */
	private static String bareJid(String jid) {
		// keeps only the part before the '@'
		int idx = jid.indexOf('@');
		if (idx == -1)
			return jid;
		return jid.substring(0, idx);
	}

}
