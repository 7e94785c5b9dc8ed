package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class MainController implements Runnable, ContactView2 {

    public static MainController instance;
    public AppController ui;
    public GGSession connection;
    public UserProfile settings;
    public UserRecordManager contacts;
    public ContactListScreen contactsScreen;
    public StatusIcons imageFactory;
    public MessageArchive status;
    private Image icon;
    public ContactImporter listener;
    private boolean running;
    private byte lastState;
    private Thread thread;

    public MainController(SplashScreen splash) {
        this.ui = AppController.instance;
        // instance must be set before ContactListScreen is built, since its field initializer
        // reads MainController.instance; imageFactory and contacts must also exist by then.
        instance = this;
        this.imageFactory = new StatusIcons();
        this.settings = new UserProfile();
        this.contacts = new UserRecordManager(splash);
        this.contactsScreen = new ContactListScreen(ui.display);
        this.status = new MessageArchive();
        this.connection = new GGSession(this);
        connection.setPrivateMode(settings.isVisible());
        connection.setReconnectAllowed(settings.isOnline());
        GGSession.setExtendedFlags(settings.isBlocked());
        // Each empty setting falls back to a built-in default.
        if (settings.getPhone().length() == 0) {
            connection.setProxyHost("mobileproxy.gadu-gadu.pl:1080");
        } else {
            connection.setProxyHost(settings.getPhone());
        }

        if (settings.getAddress().length() == 0) {
            connection.setAppMsgUrl("http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0");
        } else {
            connection.setAppMsgUrl(settings.getAddress());
        }

        if (settings.getWebsite().length() == 0) {
            connection.setAppMsgHost("appmsg.gadu-gadu.pl");
        } else {
            connection.setAppMsgHost(settings.getWebsite());
        }

        if (settings.getOccupation().length() == 0) {
            connection.setClientName("mgg3.4.1/j2me () uid=-1");
        } else {
            connection.setClientName(settings.getOccupation());
        }

		ui.setGgStatusIcon(imageFactory.getNotAvailIcon());

		// A saved status of 0 means the last mode is used instead; a base state of 1 is never sent
		// at startup.
		if (settings.getStatus() == 0) {
			if (GGSession.baseState(settings.getMode()) != 1) {
				onStatusChanged(settings.getMode(), settings.getEmail());
			}
		}
		else if (GGSession.baseState(settings.getStatus()) != 1) {
			onStatusChanged(settings.getStatus(), settings.getEmail());
		}
	}

    public final void show() {
        running = false;
        ui.setGgStatusIcon(imageFactory.getIcon(connection.getState2()));
        contacts.resetAll();
        ui.mainScreen.clearGgCounter();
        contactsScreen.requestRepaint();
    }

    public final NumberedName getModel() {
        ui.loginStarted = true;
        return new NumberedName(settings.getUserId(), settings.getFirstName());
    }

    /**
     * ui.onlineCount is reset here; setRecords then adds the entries that are in base state 2 or 3.
     */
    public final int[] getSelection() {
        running = false;
        ui.onlineCount = 0;
        instance.ui.mainScreen.refreshGgBadge();
        contactsScreen.requestRepaint();
        return contacts.getActiveIds();
    }

    public final void refresh() {
        ui.alertManager.showAlertNoTimeout(
                "Nie można się zalogować do sieci Gadu-Gadu: Nieprawidłowy numer GG lub hasło.", true,
                AlertType.ERROR);
    }

    public final void setListener(ResponseHeader header) {
        ChatContact contact;
        if ((contact = contacts.findById(header.getStatus())) == null) {
            contact = contacts.create(header.getStatus());
        }

        ui.recentChats.addUnread(contact);
        ui.display.repaint();
        contact.receiveMessage(header.getDescription(), header.getTimeMillis());
        ui.sound.play(10);
    }

    public final void onStatusChanged(byte status, String description) {
        byte current = GGSession.baseState(connection.getState2());
        // lastState is recorded before startLoader, which picks the blinking icon from it.
        lastState = GGSession.baseState(status);

        if (current == 1) {
            if (status == 1) {
                if (running) {
                    icon = imageFactory.getNotAvailIcon();
                    running = false;
                }
            } else {
                startLoader();
                connection.setServerAddress(settings.getLastName());
            }
        }

        connection.connect(status, description);

        // If either the old or the new base state is 1, the icon is left to the blinking loop,
        // which sets the final one when it stops.
        if (current != 1 && GGSession.baseState(status) != 1) {
            ui.setGgStatusIcon(imageFactory.getIcon(connection.getState2()));
        }

        settings.setMode(status);
    }

    public final void showMessage(String message) {
        ui.log(message);
    }

    /**
     * Alternates icons every 500 ms while running is true; clearing thread at the end lets
     * startLoader start a new one.
     */
    public final void run() {
        boolean toggle = true;

        // Blink the status icon while connecting
        while (running) {
            if (toggle) {
                ui.setGgStatusIcon(icon);
            } else {
                ui.setGgStatusIcon(imageFactory.getNotAvailIcon());
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            toggle = toggle ? false : true;
        }

		ui.setGgStatusIcon(imageFactory.getIcon(connection.getState2()));
		icon = null;
		thread = null;
    }

    public final void hide() {
        icon = imageFactory.getNotAvailIcon();
        running = false;
        // The connection failure alert is shown only before getModel has marked login as started.
        if(!ui.loginStarted)
        	ui.alertManager.showAlertNoTimeout(
                "Połączenie z siecią Gadu-Gadu nie powiodło się! Możliwa zła konfiguracja internetu w komórce." +
                " Sprawdź na stronie www.helpdesk.example, w dziale Pomoc, jak poprawnie skonfigurować internet.", true,
                AlertType.ERROR);
    }

	public final void setRecords(RecordEntry[] entries) {
		int count = ui.onlineCount;

		// For example, a count of 0 and entries in base states 2, 1 and 3 give a count of 2.
		for (int i = 0; i < entries.length; i++) {
			RecordEntry entry = entries[i];
			contacts.updateRecord(entry.getType(), entry.getFlags(), entry.getText(), entry.getValueCount());
			byte newbase;
			if ((newbase = GGSession.baseState(entry.getFlags())) == 2 || newbase == 3) {
				count++;
			}
		}

		ui.onlineCount = count;
		instance.ui.mainScreen.refreshGgBadge();
		contactsScreen.requestRepaint();
	}

	public final void addRecord(RecordEntry entry) {
		byte oldbase = GGSession.baseState(contacts.updateRecord(entry.getType(), entry.getFlags(), entry.getText(), entry.getValueCount()));
		byte newbase;

		// Only transitions between the {0, 1, 6} and {2, 3} groups change the count; 2 to 3 or 0
		// to 6 leave it unchanged.
		if (((newbase = GGSession.baseState(entry.getFlags())) == 2 || newbase == 3) && (oldbase == 1 || oldbase == 6 || oldbase == 0)) {
			ui.onlineCount++;
		}
		else if ((newbase == 1 || newbase == 6 || newbase == 0) && (oldbase == 2 || oldbase == 3)) {
			ui.onlineCount--;
		}

		instance.ui.mainScreen.refreshGgBadge();
	}

	public final void setItems(ContactRecord[] records) {
		if (listener != null) {
			listener.setContacts(records);
		}
	}

	public final void setScroll(int i, int j) {
		ui.updateEntryStatus(j, i);
	}

    /**
     * Unknown ids are ignored; CatalogScreen opens only for the first profile of a contact, and
     * later ones just replace owner.
     */
    public final void setHandler(ProfileData profile) {
        ChatContact contact;
        if ((contact = contacts.findById(profile.fmNumber)) == null) {
			return;
		}
        if(contact.owner == null)
			ui.display.setScreen(new CatalogScreen(instance.ui.display, profile));
		contact.owner = profile;
	}

	/**
	 * Strips the user's own summary, e.g. summary "abc" and description "x | abc": 7 - 3 - 3 = 1
	 * leaves "x"; an exact match gives "". This happens only when notifications are enabled.
	 */
	public final String removeOwnDescription(String description) {
		if (!settings.isNotifications()) {
			return description;
		}
		else if (description.equals(settings.getSummary())) {
			return "";
		}
		else if (description.endsWith(new StringBuffer(" | ").append(instance.settings.getSummary()).toString())) {
			return description.substring(0, description.length() - 3 - instance.settings.getSummary().length());
		}
		else {
			return description;
		}
	}

    public final void clear() {
        startLoader();
    }

	private void startLoader() {
		icon = imageFactory.getIcon(GGSession.resolveConnectState(lastState, connection.getUin()));

		if (!running) {
			running = true;

			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}
}
