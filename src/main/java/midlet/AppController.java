/*
 * Wires the application's modules together at start-up and then acts as their shared hub, reached
 * through the static instance field. The constructor builds the modules in a fixed order while
 * advancing the splash progress, may block for Bluetooth protocol set-up, then picks the first
 * screen and queues start-up notices. After that, the modules call in to update the soft-key bar,
 * the status icons and the nearby-user badge counts, to deliver messages, and to route alert
 * commands by alert title through handleCommand. The last badge counts are cached in fields:
 * arrivals recount them through updateIndicators, while departures decrement them directly.
 */
package midlet;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AppController implements AlertListener {

	public DisplayCanvas display;

	public MainMenu mainScreen;
	public AlertQueue alertManager;
	public AppSettings settings;
	public PacketHandler protocol;
	public ScreenController protocolClient;
	public SoundPlayer sound;
	public UserStore userList;
	public ContactListForm contactListForm;
	public RecentList recentChats;
	public AdManager adManager;
	public ConsoleScreen console;
	public ImageResources imageResources;
	public MainController ggModule;
	public ConnectionCallbacks xmppCallbacks;
	public ItemRegistry roster;
	public CbsController cbsController;
	public PostScreen chatScreen;
	public ResultArchive chatArchive;
	public ConversationsMenu conversationsMenu;

	private Command updateCommand;
	private Command dismissCommand;
	private Command neverShowCommand;
	/**
	 * Holds IndexedItem pairs added by addPendingEntry until updateEntryStatus finds their index
	 * and removes them.
	 */
	private Vector pendingEntries;
	/**
	 * Last badge counts drawn; the constructor sets them to -1, so the first updateIndicators sees
	 * a change for any other count and considers every badge.
	 */
	public int lastPrimaryCount;
	public int lastSecondaryCount;
	public int lastTertiaryCount;
	/**
	 * Both icons go into every SoftKeyLabel built by applyLayout and buildCommandMenu; each is
	 * null until its setter runs.
	 */
	private Image ggStatusIcon;
	private Image statusIcon;
	private SoftKeyLabel defaultMenu;

	public int sequence;
	public int onlineCount;
	public String appVersion;
	/**
	 * Handshake flag for the constructor's wait: if it is already true when the constructor
	 * reaches that point, no wait happens.
	 */
	public boolean protocolReady;
	/**
	 * Set by the constructor's catch blocks, or directly when isOtoczenieActive holds without
	 * Bluetooth; read after the wait and again when choosing the start-up notices.
	 */
	public boolean protocolFailed;
	public boolean loginStarted;

	public String clockText;
	public InspiroMIDlet midlet;

	/**
	 * Set by startScan and read by stopScan to measure the scan duration.
	 */
	private long scanStartTime;
	/**
	 * Null means the clock is not running; startTimer and stopTimer both guard on it.
	 */
	private Timer clockTimer;

	/**
	 * Assigned at the very start of the constructor, so code running during construction can
	 * already use it, as the later log calls through instance do.
	 */
	public static AppController instance;

	/**
	 * Any Exception or Error that escapes the start-up sequence ends it at that step; the catch
	 * blocks at the end then replace the screen with an error alert or the console.
	 */
	public AppController(InspiroMIDlet inspiroMidlet) {
		try {
			this.lastPrimaryCount = -1;
			this.lastSecondaryCount = -1;
			this.lastTertiaryCount = -1;
			instance = this;
			this.midlet = inspiroMidlet;
			// MIDlet-Version is the standard MIDP application property holding the suite version.
			this.appVersion = inspiroMidlet.getAppProperty("MIDlet-Version");
			this.log("Loading SplashScreen...");
			// The splash screen is set first so that the progress updates below are visible while
			// the modules load.
			this.display = new DisplayCanvas(Display.getDisplay(inspiroMidlet));
			SplashScreen splash = new SplashScreen(this);
			this.display.setScreen(splash);
			this.log("Loading ImageResources...");
			this.imageResources = new ImageResources(this);
			splash.setProgress(5);
			this.log("Loading AlertManager...");
			this.alertManager = new AlertQueue(this);
			splash.setProgress(10);
			this.log("Loading Settings...");
			this.settings = new AppSettings(this);
			this.log("InspiroVer: " + this.appVersion);
			this.log("UID: " + this.settings.getDeviceAddress());
			this.log("Platform: " + System.getProperty("microedition.platform"));
			// Splash resources load only when the settings checksum passes; otherwise start-up
			// continues without them.
			if(this.settings.isChecksumOk()) {
				splash.loadResources();
			}

			splash.setProgress(15);
			// Default text for the Bluetooth warning; it is replaced below when set-up reports
			// failure after the wait, and it is used only in the BTErr notice.
			String message = "Inspiro nie mo\u017ce u\u017cywa\u0107 Bluetooth\'a na tym modelu telefonu.";
			// Protocol set-up runs only when both the setting and Bluetooth availability hold;
			// with the setting on but no Bluetooth, protocolFailed is set directly instead.
			if(this.settings.isOtoczenieActive() && this.settings.isBtAvailable()) {
				try {
					this.log("Loading ApplicationProtocol...");
					this.protocol = new PacketHandler(this);
					this.protocolClient = new ScreenController(this.protocol);
					// Block until another thread signals via notify()
					synchronized(this) {
						// If protocolReady is already true, execution continues at once; otherwise
						// the flag is set and this thread waits on this monitor until notified,
						// which handleCommand does for the date and version alerts.
						if(!this.protocolReady) {
							this.protocolReady = true;
							this.wait();
						}
					}

					// A true flag here drops both protocol objects, clears Bluetooth availability
					// so later steps treat Bluetooth as absent, and switches to the longer warning
					// text.
					if(this.protocolFailed) {
						this.settings.clearBtAvailable();
						this.protocol = null;
						this.protocolClient = null;
						message = "Nie mo\u017cna u\u017cy\u0107 Bluetooth\'a. By\u0107 mo\u017ce jest on wy\u0142\u0105czony. Je\u015bli Bluetooth jest w\u0142\u0105czony, oznacza to, \u017ce Inspiro nie mo\u017ce u\u017cywa\u0107 Bluetooth\'a na tym modelu telefonu.";
					}
				} catch (Exception e) {
					// Exceptions and Errors during set-up are handled alike: Bluetooth is marked
					// unavailable and the failure flag is set, which later leads to the BTErr
					// notice or the error alert.
					this.settings.clearBtAvailable();
					this.protocolFailed = true;
				} catch (Error e) {
					this.settings.clearBtAvailable();
					this.protocolFailed = true;
				}
			} else if(this.settings.isOtoczenieActive()) {
				this.protocolFailed = true;
			}

			splash.setProgress(20);
			this.log("Loading InspiroMainMenu...");
			this.mainScreen = new MainMenu(this);
			splash.setProgress(25);
			this.log("Loading ChatManager...");
			// pendingEntries must exist before any addPendingEntry call.
			this.pendingEntries = new Vector();
			this.chatScreen = new PostScreen(this.display);
			this.recentChats = new RecentList(this);
			splash.setProgress(30);
			this.conversationsMenu = new ConversationsMenu(this.display);
			this.log("Loading Sound...");
			this.sound = new SoundPlayer(this);
			splash.setProgress(35);
			instance.log("Loading AdManager...");
			this.adManager = new AdManager();
			// selectNext picks a first banner before anything reads it through getBanner; the
			// timer then reruns the task every 60 s after an initial 60 s delay.
			this.adManager.selectNext();
			(new Timer()).schedule(this.adManager, 60000L, 60000L);
			splash.setProgress(40);
			// With this setting off, userList, contactListForm, chatArchive, xmppCallbacks, roster
			// and cbsController stay null, so the client and message handlers below that use them
			// would throw NullPointerException.
			if(this.settings.isOtoczenieActive()) {
				instance.log("Loading InspiroUserList...");
				this.userList = new UserStore(this);
				this.contactListForm = new ContactListForm(this.display);
				this.chatArchive = new ResultArchive();
				this.xmppCallbacks = new ConnectionCallbacks();
				this.roster = new ItemRegistry();
				this.cbsController = new CbsController();
				// protocol is only non-null here because isBtAvailable is cleared on every path that
				// dropped it above.
				if(this.settings.isBtAvailable()) {
					this.protocol.requestStop();
					// Searching starts here only when auto-scan is set.
					if(this.settings.isAutoScan()) {
						this.protocol.startSearch();
					}
				}

				// setStatusIcon calls applyLayout, which reads mainScreen, recentChats and
				// adManager, so this must come after all three are created.
				this.setStatusIcon(imageResources.getStatusNotConnected());
				splash.setProgress(45);
			}

			splash.setProgress(50);
			if(this.settings.isGgActive()) {
				this.ggModule = new MainController(splash);
			}

			splash.setProgress(100);
			this.log("All modules loaded!");
			// The clock timer starts at launch only when the clock is visible.
			if(this.settings.isClockVisible()) {
				this.startTimer();
			}

			// Builds soft keys before the main menu is shown. It needs recentChats and adManager,
			// which are created above.
			this.refreshDisplay();
			this.display.setScreen(this.mainScreen);
			// xmppCallbacks exists only when the settings are active.
			if(this.xmppCallbacks != null && this.settings.getStartStatus() == 0 && !this.settings.isEmptyAddress()) {
				this.xmppCallbacks.onStatusChange((byte)0);
			}

			if(this.settings.isMilestone()) {
				new ServerTask(false);
			}

			AlertDialog alert;
			// The date check comes first: if the device clock plus one day (86,400,000 ms) is
			// still before trialEnd, only the modal date error is queued and no other start screen
			// or notice follows. For example, a trialEnd two days ahead of the clock triggers it.
			if(this.settings.isVersionCurrent() && System.currentTimeMillis() + 86400000L < this.settings.trialEnd) {
				(alert = new AlertDialog("Data w telefonie \u017ale ustawiona! Ustaw poprawn\u0105 dat\u0119, zanim uruchomisz Inspiro.")).setTitle("VerExpOrBadDateAlert");
				alert.setType(AlertType.ERROR);
				alert.setModal(true);
				alert.setListener(this);
				this.alertManager.enqueue(alert);
			} else {
				// An expired version (0 days left) queues an error with update and cancel commands
				// and returns, skipping the start screens and every later notice.
				if(this.settings.isVersionCurrent() && this.settings.getRemainingDays() == 0) {
					(alert = new AlertDialog("Wa\u017cno\u015b\u0107 tej wersji Inspiro wygas\u0142a! \u015aci\u0105gnij now\u0105 wersj\u0119.")).setTitle("VerExpOrBadDateAlert");
					alert.setType(AlertType.ERROR);
					alert.setModal(true);
					alert.setListener(this);
					// In MIDP, command type 8 is Command.ITEM and 7 is Command.EXIT; handleCommand
					// tells the buttons apart by identity with these fields.
					this.updateCommand = new Command("Aktualizuj", 8, 1);
					alert.addCommand(this.updateCommand);
					this.dismissCommand = new Command("Anuluj", 7, 1);
					alert.addCommand(this.dismissCommand);
					this.alertManager.enqueue(alert);
					return;
				}

				// The start screen is asked for before any notice is queued, so a notice shows over it
				// even where this constructor does not run on the event thread.
				// This may replace the main menu set above. If the form cannot be built, the
				// notify setting is switched off and a restart is requested.
				if(this.settings.isFree() && this.settings.isOtoczenieActive()) {
					try {
						this.display.setScreen(new ProfileForm(this, true));
					} catch (Throwable t) {
						this.settings.setOtoczenieOn(false);
						this.alertManager.showAlertNoTimeout("Tw\u00f3j telefon nie obs\u0142uguje modu\u0142u Otoczenie! Zostanie on wy\u0142\u0105czony. Uruchom ponownie Inspiro.", true, AlertType.ERROR);
					}
				}

				// Only a non-free setup with no stored address opens the account menu; when isFree
				// is true, the profile form set above stays.
				if(this.settings.isOtoczenieActive() && this.settings.isEmptyAddress() && !this.settings.isFree()) {
					this.display.setScreen(new AccountMenu(this));
				}

				// When isGgActive holds, the BTErr warning is queued only while the warning
				// setting is on, and its never-show command lets handleCommand turn that setting
				// off; otherwise a plain error alert is shown.
				if(this.protocolFailed) {
					if(this.settings.isGgActive()) {
						if(this.settings.isBtWarningOn()) {
							(alert = new AlertDialog(message)).setTitle("BTErr");
							alert.setType(AlertType.WARNING);
							alert.setModal(true);
							alert.setListener(this);
							this.neverShowCommand = new Command("Nie pokazuj wi\u0119cej", Command.ITEM, 2);
							alert.addCommand(this.neverShowCommand);
							this.dismissCommand = new Command("Dalej", Command.ITEM, 1);
							alert.addCommand(this.dismissCommand);
							this.alertManager.enqueue(alert);
						}
					} else {
						this.alertManager.showAlert("Bluetooth w telefonie nie jest obs\u0142ugiwany lub jest wy\u0142\u0105czony. W\u0142\u0105cz Bluetooth w telefonie, je\u015bli to mo\u017cliwe, i uruchom ponownie aplikacj\u0119.", AlertType.ERROR);
					}
				}

				// The expiry warning is skipped on the free setup path. Zero days has already
				// returned above, so 1 picks the fixed next-day text, and any other value up to 7
				// inserts the number; for example, 5 produces the text with 5 in it.
				if(!(this.settings.isFree() && this.settings.isOtoczenieActive()) && this.settings.isVersionCurrent() && this.settings.getRemainingDays() <= 7) {
					if(this.settings.getRemainingDays() == 1) {
						message = "Wa\u017cno\u015b\u0107 tej wersji Inspiro wygasa jutro! \u015aci\u0105gnij now\u0105 wersj\u0119.";
					} else {
						message = "Wa\u017cno\u015b\u0107 tej wersji Inspiro wygasa za " + this.settings.getRemainingDays() + " dni! \u015aci\u0105gnij now\u0105 wersj\u0119.";
					}

					(alert = new AlertDialog(message)).setTitle("verExpWarningAlert");
					alert.setType(AlertType.WARNING);
					alert.setModal(true);
					alert.setListener(this);
					this.updateCommand = new Command("Aktualizuj", 8, 1);
					alert.addCommand(this.updateCommand);
					this.dismissCommand = new Command("OK", 7, 1);
					alert.addCommand(this.dismissCommand);
					this.alertManager.enqueue(alert);
				}
			}
		} catch (Exception e) {
			// Before the console exists, the error goes to an alert.
			if(this.console == null) {
				Alert alert;
				(alert = new Alert("Inspiro", e.toString(), null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
				instance.display.setScreen(alert);
			} else {
				this.log(e.toString());
				this.display.setScreen(this.console);
			}

			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Out of memory shows a fixed message instead of the error text and prints no stack
			// trace.
			if(this.console == null) {
				Alert alert;
				(alert = new Alert("Inspiro", "B\u0142\u0105d: Za ma\u0142o pami\u0119ci operacyjnej, aby uruchomi\u0107 Inspiro!", null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
				this.display.setScreen(alert);
			} else {
				this.log("B\u0142\u0105d: Za ma\u0142o pami\u0119ci, aby uruchomi\u0107 Inspiro!");
				this.display.setScreen(this.console);
			}
		} catch (Error e) {
			// Other Errors are reported the same way as Exceptions.
			if(this.console == null) {
				Alert alert;
				(alert = new Alert("Inspiro", e.toString(), null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
				instance.display.setScreen(alert);
			} else {
				this.log(e.toString());
				this.display.setScreen(this.console);
			}

			e.printStackTrace();
		}
	}

	/**
	 * Re-lays the soft keys using the unread count from recentChats and the current icons.
	 */
	public final void refreshDisplay() {
		this.applyLayout(this.recentChats.getCount(),  this.ggStatusIcon, this.statusIcon);
	}

	/**
	 * Shows the given count without storing it, so the next refreshDisplay or icon setter goes
	 * back to the recentChats count.
	 */
	public final void showUnreadCount(int count) {
		this.applyLayout(count,  this.ggStatusIcon, this.statusIcon);
	}

	/**
	 * The icon is stored before the layout is rebuilt, so labels built later by buildCommandMenu
	 * carry it too.
	 */
	public final void setGgStatusIcon(Image image) {
		this.ggStatusIcon = image;
		this.applyLayout(this.recentChats.getCount(),  this.ggStatusIcon, this.statusIcon);
	}

	public final void setStatusIcon(Image image) {
		this.statusIcon = image;
		this.applyLayout(this.recentChats.getCount(),  this.ggStatusIcon, this.statusIcon);
	}

	/**
	 * Builds two labels from the same count, banner and icons: the main screen's overlay with only
	 * Wybierz, and defaultMenu with Wybierz and Wróć, which is kept for buildCommandMenu to reuse.
	 */
	private void applyLayout(int count,  Image ggIcon, Image ownIcon) {
		this.mainScreen.setGgStatusIcon( ggIcon);
		this.mainScreen.setStatusIcon(ownIcon);
		this.mainScreen.setOverlay( new SoftKeyLabel(count, this.adManager.getBanner(),  ggIcon, ownIcon, null, "Wybierz", null));
		this.defaultMenu = new SoftKeyLabel(count, this.adManager.getBanner(),  ggIcon, ownIcon, null, "Wybierz", "Wr\u00f3\u0107");

		// A current screen that is not KeyRefreshable, or no screen at all, raises an exception
		// here that is ignored, so only refreshable screens update their soft keys.
		try {
			((KeyRefreshable)instance.display.getScreen()).updateSoftKeys();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * defaultMenu is reused only for a Wybierz/Wróć pair without a left label. It stays null until
	 * applyLayout has run once.
	 */
	public final SoftKeyLabel buildCommandMenu(String leftLabel, String centerLabel, String rightLabel) {
		// Reuse requires a null or empty left label, a center of exactly Wybierz and a right of
		// exactly Wróć; for example, (null, "Wybierz", "Wróć") returns defaultMenu, while ("",
		// "Wybierz", "OK") builds a new label.
		return leftLabel == null || leftLabel.length() == 0
					   ? (centerLabel != null && centerLabel.equals("Wybierz") && rightLabel != null && rightLabel.equals("Wr\u00f3\u0107") ? this.defaultMenu : new SoftKeyLabel(this.recentChats.getCount(), this.adManager.getBanner(),  this.ggStatusIcon, this.statusIcon, leftLabel, centerLabel, rightLabel))
					   : new SoftKeyLabel(this.recentChats.getCount(), this.adManager.getBanner(),  this.ggStatusIcon, this.statusIcon, leftLabel, centerLabel, rightLabel);
	}

	/**
	 * Returns null instead of throwing when midlet is null.
	 */
	public final String getAppProperty(String key) {
		try {
			return this.midlet.getAppProperty(key);
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Passes a null center label, so this never returns the shared defaultMenu.
	 */
	public final SoftKeyLabel buildMenu(String leftLabel, String rightLabel) {
		return this.buildCommandMenu(leftLabel, null, rightLabel);
	}

	public final void refreshAll() {
		this.refreshDisplay();
	}

	/**
	 * countStatus supplies three counts, mapped in order to badges 1, 2 and 4. A badge is redrawn
	 * only when its count changed and its option is set, but the cached count is updated either
	 * way, and one repaint is requested at the end.
	 */
	public final void updateIndicators() {
		int[] counts;
		int primary = (counts = this.userList.countStatus())[0];
		int secondary = counts[1];
		int tertiary = counts[2];
		if(primary != this.lastPrimaryCount) {
			this.lastPrimaryCount = primary;
			if(this.settings.hasOption((byte)1)) {
				this.mainScreen.drawBadge((byte)1, this.lastPrimaryCount);
			}
		}

		if(secondary != this.lastSecondaryCount) {
			this.lastSecondaryCount = secondary;
			if(this.settings.hasOption((byte)2)) {
				this.mainScreen.drawBadge((byte)2, this.lastSecondaryCount);
			}
		}

		if(tertiary != this.lastTertiaryCount) {
			this.lastTertiaryCount = tertiary;
			if(this.settings.hasOption((byte)4)) {
				this.mainScreen.drawBadge((byte)4, this.lastTertiaryCount);
			}
		}

		this.mainScreen.requestRepaint();
	}

	public final void startScan() {
		this.mainScreen.showScanIcon();
		this.scanStartTime = System.currentTimeMillis();
	}

	/**
	 * Logs the time since the last startScan in whole seconds; for example, 4,700 ms logs 4.
	 */
	public final void stopScan() {
		this.mainScreen.hideScanIcon();
		int elapsed = (int)(System.currentTimeMillis() - this.scanStartTime);
		this.log("Scan time:" + elapsed / 1000);
	}

	/**
	 * For each record, the user entry is created or updated and its image synced; an entry whose
	 * timeout is 0 is logged as new and may set notify; then its timeout is set to 2 and it is
	 * reinserted. After the loop the badges are recounted, the current screen is repainted, and if
	 * notify was set the main screen is repainted and one sound is played.
	 */
	public final void onClientsAvailable(ProfileRecord[] records) {
		boolean notify = false;
		int index = 0;

		for(; index < records.length; ++index) {
			ProfileRecord record;
			// A genderFlags value of 2 is the only one that makes male false.
			boolean male = (record = records[index]).genderFlags != 2;
			NearbyUser profile;
			// When the stored image version differs from record.imageVersion, a version of 0 deletes the
			// image and any other value asks the peer for the new one.
			if((profile = this.userList.upsertFull(record.uid, record.nick,  male, record.birthDay, record.birthMonth, record.birthYear, record.height, record.codedPhone, record.contactGoal, record.eyeColor, record.hairColor, record.education, record.moduleFlags, record.description, record.url, record.clickUrl, record.interests, record.imageUrl)).getImgVer() != record.imageVersion) {
				if(record.imageVersion == 0) {
					profile.deleteImage();
				} else {
					profile.requestImage();
				}
			}

			// Only entries whose timeout is still 0 at this point count as new and can trigger the
			// notify sound.
			if(profile.timeout == 0) {
				this.log("Engine: New Client available: " + record.uid);
				// contactListForm is told only when the user has neither app nor web availability.
				if(!profile.isAppAvailable() && !profile.isWebAvailable()) {
					this.contactListForm.onUserReachable();
				}

				profile.refreshAvatar();
				if(profile.canAccess((byte)1) && this.settings.hasOption((byte)1)) {
					notify = true;
				}

				if(profile.isActive()) {
					notify = true;
				}

				if(profile.canAccess((byte)4) && this.settings.hasOption((byte)4)) {
					notify = true;
				}
			}

			profile.timeout = 2;
			// Removing and inserting again moves the entry to wherever insert places it, and the
			// removal keeps it from being listed twice.
			this.userList.entries.removeElement(profile);
			this.userList.insert(profile);
			profile.refreshAvatar();
		}

		this.updateIndicators();

		// Screens that are not a CanvasScreen are skipped through the caught ClassCastException.
		try {
			((CanvasScreen)this.display.getScreen()).requestRepaint();
		} catch (ClassCastException e) {
			;
		}

		if(notify) {
			this.mainScreen.requestRepaint();
			this.sound.play(5);
		}

	}

	/**
	 * Unlike onClientsAvailable, this does not recount: it decrements each cached count the user
	 * matches and redraws that badge when its option is set. For example, a user matching access 1
	 * who is also active lowers lastPrimaryCount and lastSecondaryCount by one each.
	 */
	public final void onClientsUnavailable(NearbyUser[] profiles) {
		int index = 0;

		while(true) {
			if(index >= profiles.length) {
				break;
			}

			NearbyUser profile = profiles[index];
			this.log("Engine: Client Unavailable: " + profile.getUid());
			if(!profile.isAppAvailable() && !profile.isWebAvailable()) {
				this.contactListForm.onUserUnreachable();
			}

			profile.refreshAvatar();
			if(profile.canAccess((byte)1)) {
				--this.lastPrimaryCount;
				if(this.settings.hasOption((byte)1)) {
					this.mainScreen.drawBadge((byte)1, this.lastPrimaryCount);
				}
			}

			if(profile.isActive()) {
				--this.lastSecondaryCount;
				if(this.settings.hasOption((byte)2)) {
					this.mainScreen.drawBadge((byte)2, this.lastSecondaryCount);
				}
			}

			if(profile.canAccess((byte)4)) {
				--this.lastTertiaryCount;
				if(this.settings.hasOption((byte)4)) {
					this.mainScreen.drawBadge((byte)4, this.lastTertiaryCount);
				}
			}

			++index;
		}

		try {
			((CanvasScreen)this.display.getScreen()).requestRepaint();
		} catch (ClassCastException e) {
			;
		}

		this.mainScreen.requestRepaint();
	}

	/**
	 * Type 16 senders are looked up in roster, all others in userList; a blocked sender is dropped
	 * before the chat is marked unread, the line is appended and sound 10 is played.
	 */
	public final void receiveMessage(String name, String text, byte type, long time) {
		NearbyUser profile;
		switch(type) {
		case 16:
			profile = this.roster.findByUid(name);
			break;
		default:
			profile = this.userList.findByUid(name);
		}
		if(profile.isBlocked()) {
			return;
		}

		this.recentChats.addUnread(profile);
		profile.appendChatLine(type, text, time);
		this.sound.play(10);
	}

	/**
	 * Writes to standard output and then to the console; exceptions from the console, including
	 * while it is still null, are ignored, so logging works throughout start-up.
	 */
	public final void log(String message) {
		System.out.println(message);

		try {
			this.console.print(message);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * If the platform cannot handle the URL, this returns without quitting; otherwise it waits one
	 * second and quits the MIDlet.
	 */
	public final void openUrl(String url) {
		try {
			this.midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			return;
		}

		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			;
		}

		this.midlet.quit();
	}

	/**
	 * A non-empty display address is appended as the login query parameter; an empty one leaves
	 * the page address without a query.
	 */
	public final void openLoginPage() {
		String query;
		if((query = this.settings.getDisplayAddress()).length() > 0) {
			query = "?login=" + query;
		}

		this.openUrl("http://portal.example/mobile/zaloguj.php" + query);
	}

	/**
	 * Routes by alert title. The date and version alerts first notify any thread waiting on this
	 * monitor, then open the login page for the update command or quit for any other command.
	 */
	public final void handleCommand(String alertName, Command command) {
		if(alertName.equals("settingsAlert")) {
			this.display.setScreen(new ProfileForm(this, true));
		} else if(!alertName.equals("VerExpOrBadDateAlert") && !alertName.equals("btErrAlert")) {
			// The never-show command turns the warning setting off; either command then goes to
			// the screen that start-up would have chosen: the profile form, the account menu or
			// the main menu.
			if(alertName.equals("BTErr")) {
				if(command == this.neverShowCommand) {
					this.settings.setBtWarningOn(false);
				}

				// The start may have opened the profile setup or the account menu under this notice.
				if(this.settings.isOtoczenieActive() && this.settings.isFree()) {
					this.display.setScreen(new ProfileForm(this, true));
				} else if(this.settings.isOtoczenieActive() && this.settings.isEmptyAddress()) {
					this.display.setScreen(new AccountMenu(this));
				} else {
					this.display.setScreen(this.mainScreen);
				}
			} else if(alertName.equals("UpdateAlert")) {
				// UpdateAlert is matched against the shared yes command of AlertDialog, not a
				// field of this class.
				if(command == AlertDialog.yesCommand) {
					this.openLoginPage();
				}
			} else if(alertName.equals("verExpWarningAlert")) {
				if(command == this.updateCommand) {
					this.openLoginPage();
				}
			} else {
				// Any other title, including unknown ones, returns to the main menu.
				this.display.setScreen(this.mainScreen);
			}
		} else {
			synchronized(this) {
				this.notify();
			}

			if(command == this.updateCommand) {
				this.openLoginPage();
			} else {
				this.midlet.quit();
			}
		}

	}

	/**
	 * Entries are matched later by index alone; if two share an index, updateEntryStatus handles
	 * only the first.
	 */
	public final void addPendingEntry(int index, TextLabel label) {
		this.pendingEntries.addElement(new IndexedItem(index, label));
	}

	/**
	 * Finds the first entry with the index, removes it, appends a status mark to its first line
	 * and repaints the chat screen: 0 gives "  -", 2 or 3 give "  +", 4 gives "  i-", 5 gives "
	 * i+", and anything else, e.g. 7, gives "  ? (7)". An unknown index does nothing.
	 */
	public final void updateEntryStatus(int index, int status) {
		for(int i = 0; i < this.pendingEntries.size(); ++i) {
			IndexedItem entry;
			if((entry = (IndexedItem)this.pendingEntries.elementAt(i)).index == index) {
				this.pendingEntries.removeElementAt(i);
				String[] lines = entry.item.getLines();
				switch(status) {
				case 0:
					lines[0] = lines[0] + "  -";
					break;
				case 2:
				case 3:
					lines[0] = lines[0] + "  +";
					break;
				case 4:
					lines[0] = lines[0] + "  i-";
					break;
				case 5:
					lines[0] = lines[0] + "  i+";
					break;
				default:
					lines[0] = lines[0] + "  ? (" + status + ")";
				}

				this.chatScreen.requestRepaint();
				return;
			}
		}

	}

	/**
	 * A second call while the timer is running keeps the existing timer. DateChangeTask first runs
	 * after 100 ms and then every 10 s.
	 */
	public final void startTimer() {
		if(this.clockTimer == null) {
			this.clockTimer = new Timer();
			this.clockTimer.schedule(new DateChangeTask(this), 100L, 10000L);
		}

	}

	/**
	 * Does nothing when no timer runs; otherwise it cancels the timer, clears clockText and
	 * re-lays the soft keys.
	 */
	public final void stopTimer() {
		if(this.clockTimer != null) {
			this.clockTimer.cancel();
			this.clockTimer = null;
			this.clockText = null;
			this.refreshDisplay();
		}

	}

	// "HH:mm" for today, otherwise "d.MM.yyyy  HH:mm"
	public static String formatTimestamp(long millis) {
		// The timestamp and the current time pass through the same Calendar, so "today" is judged
		// in the device's default time zone.
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(millis);
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		if(hour.length() == 1) {
			hour = "0" + hour;
		}

		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		if(minute.length() == 1) {
			minute = "0" + minute;
		}

		date.setTime(System.currentTimeMillis());
		calendar.setTime(date);
		int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
		int nowMonth = calendar.get(Calendar.MONTH);
		int nowYear = calendar.get(Calendar.YEAR);
		// month already has 1 added, so the current month is compared as nowMonth + 1.
		if(day == nowDay && month == nowMonth + 1 && year == nowYear) {
			return hour + ":" + minute;
		} else {
			// Only the month is zero-padded; for example, day 3 of month 7 starts "3.07.".
			String dayText = String.valueOf(day);
			String monthText = String.valueOf(month);
			String yearText = String.valueOf(year);
			if(monthText.length() == 1) {
				monthText = "0" + monthText;
			}

			return dayText + "." + monthText + "." + yearText + "  " + hour + ":" + minute;
		}
	}

	// Replaces Polish diacritics with their plain ASCII letters
	public static String removePolishAccents(String text) {
		// Only these 18 letters change and all other characters pass through unchanged; a null
		// text throws NullPointerException.
		return text.replace('\u0104', 'A').replace('\u0105', 'a').replace('\u0106', 'C').replace('\u0107', 'c')
				.replace('\u0118', 'E').replace('\u0119', 'e').replace('\u0141', 'L').replace('\u0142', 'l')
				.replace('\u0143', 'N').replace('\u0144', 'n').replace('\u00d3', 'O').replace('\u00f3', 'o')
				.replace('\u015a', 'S').replace('\u015b', 's').replace('\u0179', 'Z').replace('\u017a', 'z')
				.replace('\u017b', 'Z').replace('\u017c', 'z');
	}
}
