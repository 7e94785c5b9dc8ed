/*
 * Builds the application's shared state at startup (icons, settings, contacts, the contact screen,
 * the archive and the session) and then receives the session's callbacks as its SessionListener.
 * The constructor applies the saved settings to the session, using built-in defaults for an empty
 * proxy, message URL, message host or client name, and may go online with the start or last
 * status. The status callbacks keep ui.onlineCount and the main screen badge in step with contact
 * states. Incoming messages go to their contact and to recent chats, and a thread running run
 * blinks the status icon while connecting. Other classes reach the controller through the static
 * instance field.
 */
package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class MainController implements Runnable, SessionListener {

    public static MainController instance;
    public AppController ui;
    public GGSession connection;
    public UserProfile settings;
    public UserRecordManager contacts;
    public ContactListScreen contactsScreen;
    public StatusIcons statusIcons;
    public MessageArchive archive;
    private Image blinkIcon;
    public ContactImporter importer;
    private boolean blinking;
    private byte lastState;
    private Thread blinkThread;

    public MainController(SplashScreen splash) {
        this.ui = AppController.instance;
        // instance must be set before ContactListScreen is built, since its field initializer
        // reads MainController.instance; statusIcons and contacts must also exist by then.
        instance = this;
        this.statusIcons = new StatusIcons();
        this.settings = new UserProfile();
        this.contacts = new UserRecordManager(splash);
        this.contactsScreen = new ContactListScreen(ui.display);
        this.archive = new MessageArchive();
        this.connection = new GGSession(this);
        connection.setPrivateMode(settings.isFriendsOnly());
        connection.setReconnectAllowed(settings.isAutoReconnect());
        GGSession.setMessageAcks(settings.isMessageAcks());
        // Each empty setting falls back to a fixed default; a non-empty value is passed to the
        // session unchanged.
        if (settings.getProxy().length() == 0) {
            connection.setProxyHost("mobileproxy.gadu-gadu.pl:1080");
        } else {
            connection.setProxyHost(settings.getProxy());
        }

        if (settings.getAppMsgUrl().length() == 0) {
            connection.setAppMsgUrl("http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0");
        } else {
            connection.setAppMsgUrl(settings.getAppMsgUrl());
        }

        if (settings.getAppMsgHost().length() == 0) {
            connection.setAppMsgHost("appmsg.gadu-gadu.pl");
        } else {
            connection.setAppMsgHost(settings.getAppMsgHost());
        }

        if (settings.getClientName().length() == 0) {
            connection.setClientName("mgg3.4.1/j2me () uid=-1");
        } else {
            connection.setClientName(settings.getClientName());
        }

		ui.setGgStatusIcon(statusIcons.getNotAvailIcon());

		// A start status of 0 uses the saved last status instead. In either case the connection is
		// skipped when the chosen base state is 1, so the not-available icon set just above stays.
		if (settings.getStartStatus() == 0) {
			if (GGSession.baseState(settings.getLastStatus()) != 1) {
				onStatusChanged(settings.getLastStatus(), settings.getDescription());
			}
		}
		else if (GGSession.baseState(settings.getStartStatus()) != 1) {
			onStatusChanged(settings.getStartStatus(), settings.getDescription());
		}
	}

    public final void onDisconnected() {
        // Clearing blinking ends the run loop after its current sleep, and the icon is set here at
        // once from the session's state.
        blinking = false;
        ui.setGgStatusIcon(statusIcons.getIcon(connection.getCurrentState()));
        contacts.resetAll();
        ui.mainScreen.clearGgCounter();
        contactsScreen.requestRepaint();
    }

    public final NumberedName getAccount() {
        ui.loginStarted = true;
        return new NumberedName(settings.getUserId(), settings.getPassword());
    }

    /**
     * ui.onlineCount is reset here; onContactStatuses then adds the entries that are in base state
     * 2 or 3.
     */
    public final int[] onLoggedIn() {
        blinking = false;
        ui.onlineCount = 0;
        instance.ui.mainScreen.refreshGgBadge();
        contactsScreen.requestRepaint();
        return contacts.getActiveIds();
    }

    public final void onLoginFailed() {
        ui.alertManager.showAlertNoTimeout(
                "Nie można się zalogować do sieci Gadu-Gadu: Nieprawidłowy numer GG lub hasło.", true,
                AlertType.ERROR);
    }

    public final void onMessage(ResponseHeader message) {
        ChatContact contact;
        // A message from an unknown sender creates a new contact record, so the message always has
        // a contact to go to.
        if ((contact = contacts.findById(message.getSender())) == null) {
            contact = contacts.create(message.getSender());
        }

        ui.recentChats.addUnread(contact);
        ui.display.repaint();
        contact.receiveMessage(message.getText(), message.getTimeMillis());
        ui.sound.play(10);
    }

    public final void onStatusChanged(byte status, String description) {
        // current is the base state before connecting and lastState is the target. When current is
        // 1 and the target is also 1, only a running blink is stopped, on the not-available icon.
        // Any other target from state 1 starts blinking and sets the server address before
        // connect.
        byte current = GGSession.baseState(connection.getCurrentState());
        // lastState is recorded before startBlinking, which picks the blinking icon from it.
        lastState = GGSession.baseState(status);

        if (current == 1) {
            if (status == 1) {
                if (blinking) {
                    blinkIcon = statusIcons.getNotAvailIcon();
                    blinking = false;
                }
            } else {
                startBlinking();
                connection.setServerAddress(settings.getServer());
            }
        }

        connection.connect(status, description);

        // The icon is set here directly only when neither the previous nor the requested base
        // state is 1.
        if (current != 1 && GGSession.baseState(status) != 1) {
            ui.setGgStatusIcon(statusIcons.getIcon(connection.getCurrentState()));
        }

        // The status is stored even when it is 1, so a later start with start status 0 reuses it.
        settings.setLastStatus(status);
    }

    public final void log(String message) {
        ui.log(message);
    }

    /**
     * Alternates icons every 500 ms while blinking is true; clearing blinkThread at the end lets
     * startBlinking start a new one.
     */
    public final void run() {
        boolean toggle = true;

        // Blink the status icon while connecting
        while (blinking) {
            if (toggle) {
                ui.setGgStatusIcon(blinkIcon);
            } else {
                ui.setGgStatusIcon(statusIcons.getNotAvailIcon());
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            toggle = toggle ? false : true;
        }

		// Once blinking ends, the icon settles on the session's current state.
		ui.setGgStatusIcon(statusIcons.getIcon(connection.getCurrentState()));
		blinkIcon = null;
		blinkThread = null;
    }

    public final void onConnectFailed() {
        // blinkIcon is set to not-available so that any remaining tick of the loop shows that icon
        // before the loop ends.
        blinkIcon = statusIcons.getNotAvailIcon();
        blinking = false;
        // The connection failure alert is shown only before getAccount has marked login as started.
        if(!ui.loginStarted)
        	ui.alertManager.showAlertNoTimeout(
                "Połączenie z siecią Gadu-Gadu nie powiodło się! Możliwa zła konfiguracja internetu w komórce." +
                " Sprawdź na stronie www.helpdesk.example, w dziale Pomoc, jak poprawnie skonfigurować internet.", true,
                AlertType.ERROR);
    }

	public final void onContactStatuses(RecordEntry[] entries) {
		// Counting starts from the current ui.onlineCount, not from zero. For example, a total of
		// 4 and entries in base states 2, 3 and 1 give 6. Every entry's status is stored whatever
		// its state.
		int count = ui.onlineCount;

		for (int i = 0; i < entries.length; i++) {
			RecordEntry entry = entries[i];
			contacts.updateStatus(entry.getUin(), entry.getStatus(), entry.getDescription(), entry.getFlags());
			byte newbase;
			if ((newbase = GGSession.baseState(entry.getStatus())) == 2 || newbase == 3) {
				count++;
			}
		}

		ui.onlineCount = count;
		instance.ui.mainScreen.refreshGgBadge();
		contactsScreen.requestRepaint();
	}

	public final void onContactStatus(RecordEntry entry) {
		// The value returned by updateStatus is taken as the earlier status. Moving from base
		// state 0, 1 or 6 into 2 or 3 adds one online contact, and moving from 2 or 3 into 0, 1 or
		// 6 removes one. Any other change, such as 2 to 3, leaves the count as it is.
		byte oldbase = GGSession.baseState(contacts.updateStatus(entry.getUin(), entry.getStatus(), entry.getDescription(), entry.getFlags()));
		byte newbase;

		if (((newbase = GGSession.baseState(entry.getStatus())) == 2 || newbase == 3) && (oldbase == 1 || oldbase == 6 || oldbase == 0)) {
			ui.onlineCount++;
		}
		else if ((newbase == 1 || newbase == 6 || newbase == 0) && (oldbase == 2 || oldbase == 3)) {
			ui.onlineCount--;
		}

		instance.ui.mainScreen.refreshGgBadge();
	}

	public final void onUserList(ContactRecord[] records) {
		// A list that arrives while no importer is set is dropped.
		if (importer != null) {
			importer.setContacts(records);
		}
	}

	public final void onMessageAck(int status, int sequence) {
		ui.updateEntryStatus(sequence, status);
	}

    /**
     * Unknown ids are ignored; CatalogScreen opens only for the first profile of a contact, and
     * later ones just replace its profile.
     */
    public final void onProfile(ProfileData profile) {
        ChatContact contact;
        if ((contact = contacts.findById(profile.fmNumber)) == null) {
			return;
		}
        if(contact.profile == null)
			ui.display.setScreen(new CatalogScreen(instance.ui.display, profile));
		contact.profile = profile;
	}

	/**
	 * Strips the user's own footer, e.g. footer "abc" and description "x | abc": 7 - 3 - 3 = 1
	 * leaves "x"; an exact match gives "". This happens only when the footer is on.
	 */
	public final String removeFooter(String description) {
		if (!settings.isFooterOn()) {
			return description;
		}
		else if (description.equals(settings.getFooter())) {
			return "";
		}
		else if (description.endsWith(new StringBuffer(" | ").append(instance.settings.getFooter()).toString())) {
			return description.substring(0, description.length() - 3 - instance.settings.getFooter().length());
		}
		else {
			return description;
		}
	}

    public final void onConnecting() {
        startBlinking();
    }

	private void startBlinking() {
		// blinkIcon is refreshed on every call, even while a blink thread is already running, so
		// the running loop shows the new target icon.
		blinkIcon = statusIcons.getIcon(GGSession.resolveConnectState(lastState, connection.getDescription()));

		if (!blinking) {
			blinking = true;

			// If blinking was off but the old thread has not yet cleared blinkThread, no new
			// thread starts. The old loop keeps going because blinking is true again.
			if (blinkThread == null) {
				blinkThread = new Thread(this);
				blinkThread.start();
			}
		}
	}
}
