/*
 * Sits between XmppSession and the rest of the app. onStatusChange forwards requested states to
 * the session, while the ChannelListener methods turn session events into roster updates, status
 * icons, alerts and screens. While a connection is being made, a background thread started from
 * onStatusChange blinks the status icon. The connect, login and disconnect callbacks clear the
 * connecting flag that this thread polls.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class ConnectionCallbacks implements Runnable, ChannelListener {

	private AppController app;
	private XmppSession session;
	/**
	 * Read by the blink thread and written by onStatusChange and the listener callbacks; volatile
	 * makes each write visible to that loop.
	 */
	private volatile boolean connecting;
    private Image targetIcon;

	public ConnectionCallbacks() {
		this.app = AppController.instance;
		this.session = new XmppSession(this);
	}

	public boolean sendMessage(String pin, String text) {
		return session.sendMessage(pin, text);
	}

	public void onStatusChange(byte status) {
		// Read before the request is forwarded, so the checks below compare the old state with the
		// requested one.
		byte prevState = session.getState();

		if (prevState == XmppSession.CLOSED) {
			if (status == XmppSession.CLOSED) {
				// A close request while still connecting stops the blinking; run then sets the
				// icon from the session state.
				if (connecting) {
					targetIcon = app.imageResources.getStatusNotConnected();
					connecting = false;
				}
			} else {
				targetIcon = app.imageResources.getStatusIcon(status);
				// The flag prevents a second blink thread when an open request repeats during one
				// attempt.
				if (!connecting) {
					connecting = true;
					// blinks the status icon while connecting
					new Thread(this).start();
				}
			}
		}

		session.onStateChange(status);


        // When the session was already open and stays open, the icon is set straight from the new
        // state with no blinking.
        if (prevState != XmppSession.CLOSED
                && status != XmppSession.CLOSED) {
            byte newState = session.getState();
            Image statusIcon = app.imageResources.getStatusIcon(newState);
            app.setStatusIcon(statusIcon);
        }
	}

	public void run() {
		boolean imageSwitch = true;
		// Switches between the target icon and not-connected every 500 ms. Stops once connecting
		// is cleared by onCouldNotConnect, onLoginFailed, onDisconnected or onLoggedIn.
		while (connecting) {
			if (imageSwitch)
				app.setStatusIcon(targetIcon);
			else
				app.setStatusIcon(app.imageResources.getStatusNotConnected());

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
                e.printStackTrace();
            }

			imageSwitch = !imageSwitch;
		}

		// After the loop the icon shows the actual session state, whatever the last blink showed.
		byte sessionState = session.getState();
		Image statusIcon = app.imageResources.getStatusIcon(sessionState);
		app.setStatusIcon(statusIcon);
		targetIcon = null;
	}

	// ChannelListener implementation:

	public void onPresence(String pin, boolean available, boolean waiting) {
		app.log("ipe:insProtoStatus()");
		NearbyUser client = app.roster.findByUid(pin);
		// Presence for an address not in the roster is ignored.
		if (client == null)
			return;
		client.setAvailability(available, false);
	}

	public void onCouldNotConnect() {
		app.log("ipe:insProtoCouldNotConnect()");
		targetIcon = app.imageResources.getStatusNotConnected();
		connecting = false;
		// Only onLoginFailed and onLoggedIn set the login-attempted flag, so this alert appears
		// only before either has run.
		if (!app.loginStarted) {
			// no login has been attempted yet, so tell the user why:
			app.alertManager.showAlertNoTimeout(
				"Połączenie z siecią Nimbra nie powiodło się! Możliwa zła " +
						"konfiguracja internetu w komórce. Sprawdź na stronie " +
						"www.nimbra.example, w dziale Pomoc, jak poprawnie " +
						"skonfigurować internet.",
				true, AlertType.ERROR);
		}
	}

	public void onLoginFailed() {
		app.log("ipe:insProtoLoginFailed()");
		app.loginStarted = true;
		connecting = false;
		// Mode 0 asks only for the password; on set it stores it and calls onStatusChange(OPEN) to
		// try again.
		app.display.setScreen(new AccountForm(app, (byte) 0));
	}

	public void onDisconnected() {
		app.log("ipe:insProtoDisconnected()");
		connecting = false;
		app.cbsController.stop();
		app.setStatusIcon(app.imageResources.getStatusNotConnected());
		app.roster.clear();
		app.display.repaint();
	}

	public String[] onLoggedIn() {
		app.log("ipe:insProtoLoginOK()");
		app.loginStarted = true;
		connecting = false;
		app.updateIndicators();
		// Cell broadcast starts before the names are returned. XmppSession adds those names to the
		// roster.
		app.cbsController.start();
		return app.roster.getNames();
	}

	public void onMessageAck(boolean delivered, String pin, int id) {
		app.log(new StringBuffer("ipe:insProtoMessageAck():").append(delivered).
				append(',').append(pin).append(',').append(id).toString());
	}

	public void onChatMessage(String pin, String nick, long time, String data) {
		// The sender is added to the roster before the message reaches the app.
		app.roster.addEntry(pin, nick);
		app.receiveMessage(pin, data, (byte) 16, time);
	}

}
