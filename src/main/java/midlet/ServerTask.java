/*
 * Sends one binary request to the portal server over HTTP POST on a background thread and applies
 * the reply: profile download, profile and contact upload, logon, registration, ad and settings
 * refresh, or search. Each constructor stores its inputs, resolves the server path and starts a
 * thread whose run builds the request bytes for the chosen action, blocks in postRequest until the
 * HTTP callback delivers a status and body, then passes the body to a matching handle method.
 * Success or failure of the user-started actions ends in a modal dialog; the ad refresh reports
 * only to the log. Successful logon and registration chain into further tasks, so one user action
 * can start up to three requests.
 */
package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

/**
 * Acts as its own HTTP listener (onResult, onClose) and as the listener of the start-message
 * dialog; each instance performs exactly one request, because every run path calls postRequest at
 * most once and the response handshake flag is never reset.
 */
public final class ServerTask implements Runnable, ResultListener, AlertListener {
    // Zadanie synchronizacji/logowania/rejestracji

    private static final byte PROFILE = 1;
    /**
     * Internal selectors for the switch in run; the packet type numbers actually written into
     * requests (7, 8, 12) are separate literals.
     */
    private static final byte CONTACTLIST = 2;
    private static final byte LOGON = 3;
    private static final byte REGISTER = 4;
    private static final byte ADLIST = 5;
    private static final byte SEARCH = 6;

    private AppController app = AppController.instance;

    /**
     * Status text of the HTTP reply, used only to build the error message for a non-200 status.
     */
    private java.lang.String responseMessage;

    /**
     * Raw reply body from onResult; read by postRequest after the waiting thread is woken.
     */
    private byte[] responseBody;

    private byte action; // PROFILE, CONTACTLIST, LOGON, REGISTER, ADLIST lub SEARCH

    /**
     * When true, a profile download overwrites the locally stored profile fields; also sent as bit
     * 7 of the request flags byte.
     */
    private boolean updateProfile;
    /**
     * Controls both whether the photo is sent on upload and whether a downloaded photo is stored;
     * sent as bit 5 of the flags byte.
     */
    private boolean withPhoto;
    /**
     * Controls whether contact addresses are sent and whether users from the reply are added to
     * the user list; sent as bit 6 of the flags byte.
     */
    private boolean withContacts;

    private java.lang.String username;
    private java.lang.String email;

    /**
     * Password typed by the user for logon or registration; other actions hash the stored password
     * instead.
     */
    private java.lang.String password;

    /**
     * Request path passed to postRequest, taken from the application property or a built-in
     * default.
     */
    private java.lang.String serverUrl;

    /**
     * Created on the first successful search reply of this task and shown as the current screen.
     */
    private ListPanel resultScreen;

    /**
     * When false no progress alert is created, so every path that runs with it false must return
     * before run reaches the code that closes the alert.
     */
    private boolean showProgress = true;

    /**
     * Set by handleAdsResponse when the reply's status field is 0; after registration it decides
     * whether the follow-up contact sync starts.
     */
    private boolean adsReceived;

    /**
     * Set from the address collection during a CONTACTLIST upload; when true the success message
     * tells the user some contacts could not be sent.
     */
    private boolean someContactsSkipped;

    /**
     * HTTP status of the reply, or -1 when the connection closed without a result; postRequest
     * accepts only 200.
     */
    private int responseCode;

    /**
     * Handshake flag between the request thread and the HTTP callback: whichever side arrives
     * first sets it, and the second side either skips waiting or calls notify, so a reply that
     * comes before wait is never lost.
     */
    private boolean responseArrived;

    /**
     * Set only by the ad-refresh constructor; when true a received ad list triggers a silent full
     * contact sync.
     */
    private boolean afterRegister;

    // Zadanie synchronizacji
    private ServerTask(byte action, boolean updateProfile, boolean withPhoto, boolean withContacts, boolean showProgress) {
        this.action = action;
        this.updateProfile = updateProfile;
        this.withPhoto = withPhoto;
        this.withContacts = withContacts;
        this.showProgress = showProgress;

        loadServerUrl();

        new Thread(this).start();
    }

    /**
     * Public entry for PROFILE and CONTACTLIST syncs, always with a visible progress alert.
     */
    public ServerTask(byte action, boolean updateProfile, boolean withPhoto, boolean withContacts) {
        this(action, updateProfile, withPhoto, withContacts, true);
    }

    // Zadanie logowania lub rejestracji
    public ServerTask(byte action, java.lang.String username, java.lang.String password, java.lang.String email) {
        this.action = action;
        this.username = username;
        this.password = password;
        this.email = email;

        loadServerUrl();

        new Thread(this).start();
    }

    /**
     * Silent ad and settings refresh (ADLIST); contacts are sent only when the sync-at-start
     * setting is on, and afterRegister chains a full contact sync once ads arrive.
     */
    public ServerTask(boolean afterRegister) {
        this.afterRegister = afterRegister;

        showProgress = false;

        withContacts = app.settings.isSyncAtStart();
        action = ADLIST;

        loadServerUrl();

        new Thread(this).start();
    }

    /**
     * A missing application property falls back to the built-in path, so serverUrl is never null
     * when run uses it.
     */
    private void loadServerUrl() {
        serverUrl = app.getAppProperty("Inspiro-HTTP-URL");
        if (serverUrl == null) {
            serverUrl = "/_export/connectToServer.php";
        }
    }

    /**
     * Builds and sends the POST, then blocks the calling thread until onResult or onClose fires;
     * returns the body only for status 200, throws IOException for a failed connection or any
     * other status, and returns null if the wait is interrupted.
     */
    private byte[] postRequest(java.lang.String address, java.lang.String path, byte[] data) throws IOException {
        HttpRequest request = new HttpRequest(address, this);
        request.setRequest("POST", path);

        // The User-Agent joins the application version and the platform property, e.g. "Vento_" +
        // version + "/" + platform.
        request.addHeader("User-Agent", new java.lang.StringBuffer("Vento_").append(AppController.instance.appVersion).append('/')
                .append(System.getProperty("microedition.platform")).toString());
        request.addHeader("Accept", "application/octet-stream");
        request.addHeader("Host", "vento.example");
        request.addHeader("Connection", "close");
        request.addHeader("Content-Type", "application/octet-stream");
        // Content-Length is the byte count of the already built body, so data must not change
        // after this point.
        request.addHeader("Content-Length", String.valueOf(data.length));
        request.setBody(data);

        request.connect(); // odpowiedź przyjdzie przez onClose() lub onResult(HttpRequest)

        // If the callback already ran, responseArrived is true and the thread skips wait;
        // otherwise it sets the flag and waits for wakeWaiter's notify.
        synchronized (this) {
            if (!responseArrived) {
                responseArrived = true;
                try {
                    wait();
                } catch (InterruptedException ex) {
                    return null;
                }
            }
        }

        if (responseCode == -1) {
            throw new IOException("Nie można nawiązać połączenia");
        } else if (responseCode != 200) {
            throw new IOException(new java.lang.StringBuffer("HTTP response code: ").append(responseCode).append(" (")
                    .append(responseMessage).append(")").toString());
        }

        return responseBody;
    }

    /**
     * Parses the reply to a PROFILE request: a 2-byte packet type at offset 0, then either a
     * profile starting at offset 2 (type 1) or an error reason at offset 2 (type 2); any parsing
     * exception becomes a failed Notice carrying the exception text.
     */
    private Notice handleSyncResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (packet.value) {
                case 1:
                    PortalProfile profile = new PortalProfile(data, 2);

                    // Profile fields replace local settings only when the caller asked for it;
                    // gender code 2 is stored as not male and any other code as male.
                    if (updateProfile) {
                        app.settings.setBirthDay(profile.birthDay);
                        app.settings.setBirthMonth(profile.birthMonth);
                        app.settings.setBirthYear(profile.birthYear);
                        app.settings.setHeight(profile.height);
                        app.settings.setGoals(profile.goals);
                        app.settings.setEyeColor(profile.eyeColor);
                        app.settings.setHairColor(profile.hairColor);
                        app.settings.setEducation(profile.education);
                        app.settings.setMale(profile.gender != 2);
                        app.settings.setDisplayName(profile.displayName);
                        app.settings.setDescription(profile.description);
                        app.settings.setText((byte) 1, profile.interests);
                    }

                    if (withPhoto) {
                        // An empty photo array leaves the stored image untouched, so a reply
                        // without a photo never clears the local one.
                        if (profile.photo.length != 0) {
                            app.settings.setImageData(profile.photo, profile.photoExtension);
                        }
                    }

                    // Called after the profile is applied so the protocol client's published
                    // records reflect the new settings.
                    if (app.protocolClient != null) {
                        app.protocolClient.refreshRecords();
                    }

                    // Users are appended to the user list one by one; this method does not remove
                    // existing entries first.
                    if (withContacts) {
                        for (int i = 0; i < profile.users.length; i++) {
                            app.userList.add(profile.users[i]);
                        }
                    }

                    return new Notice(this, true);

                case 2:
                    // Reason 1 is bad credentials, 2 an unsupported client version; any other
                    // reason maps to a generic message.
                    switch (LittleEndianBytes.readShort(data, 2)) {
                        case 1:
                            return new Notice(this, false, "Nieprawidłowy użytkownik lub hasło");
                        case 2:
                            return new Notice(this, false, "Nieprawidłowa wersja Vento");
                        default:
                            return new Notice(this, false, "Nieznany błąd");
                    }

                default:
                    return new Notice(this, false, "Nieznana odpowiedź serwera");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Notice(this, false, ex.toString());
        }
    }

    /**
     * Parses the status reply shared by CONTACTLIST, LOGON and REGISTER: only packet type 2 is
     * expected, and its 2-byte code at offset 2 decides success (0) or which error text to show.
     */
    private Notice handleStatusResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (packet.value) {
                case 2:
                    switch (LittleEndianBytes.readShort(data, 2)) {
                        case 0:
                            return new Notice(this, true);
                        case 1:
                            return new Notice(this, false, "Nieprawidłowy użytkownik lub hasło");
                        case 2:
                            return new Notice(this, false, "Nieprawidłowa wersja Vento");
                        case 3:
                            // Code 3 carries the server's own error text from offset 4; an empty
                            // text is replaced by a generic message so the dialog never shows just
                            // the prefix.
                            java.lang.String text = StringCodec.readStringWithCharset(data, 4, 0, null);

                            if (text.length() == 0) {
                                text = "Inny błąd";
                            }

                            return new Notice(this, false, text);
                        default:
                            return new Notice(this, false, "Nieznany błąd");
                    }

                default:
                    // The unknown packet type number is appended to the message to make it visible
                    // to the user.
                    return new Notice(this, false, new java.lang.StringBuffer("Nieznana odpowiedź serwera:").append(packet.value).toString());
            }
        } catch (Exception ex) {
            return new Notice(this, false, ex.toString());
        }
    }

    /**
     * Applies the ad-list reply: a status field at offset 2, then for packet type 10 a table from
     * offset 4 with key=value settings, ad add/remove entries and users. Errors are only logged,
     * since the ad refresh runs without any dialog.
     */
    private void handleAdsResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            // The status is checked before the packet type, so status 0 clears the ad store and
            // marks ads as received even if the type later turns out unknown.
            switch (LittleEndianBytes.readShort(data, 2)) {
                case 0:
                    app.adManager.clearStore();
                    adsReceived = true;

                    break;
                default:
                    break;
            }

            switch (packet.value) {
                case 10:
                    PacketTable table = new PacketTable(data, 4);

                    for (int i = 0; i < table.properties.length; i++) {
                        final java.lang.String property = table.properties[i];
                        // Each property is split at its first '='; the key is lowercased and the
                        // value keeps its case, so "TimeBanner=30" sets the banner time to 30.
                        // Entries without '=' are skipped.
                        int cut = property.indexOf('=');

                        if (cut != -1) {
                            final java.lang.String key = property.substring(0, cut).toLowerCase();
                            final java.lang.String value = property.substring(cut + 1);

                            if (key.equals("gghubaddr")) {
                                if (app.ggModule != null) {
                                    // An empty value puts the built-in default into the live
                                    // connection, but the empty value itself is saved in settings.
                                    if (value.length() == 0) {
                                        app.ggModule.connection.setProxyHost("mobileproxy.gadu-gadu.pl:1080");
                                    } else {
                                        app.ggModule.connection.setProxyHost(value);
                                    }
                                    app.ggModule.settings.setProxy(value);
                                }
                            } else if (key.equals("gghuburl")) {
                                if (app.ggModule != null) {
                                    if (value.length() == 0) {
                                        app.ggModule.connection.setAppMsgUrl("http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0");
                                    } else {
                                        app.ggModule.connection.setAppMsgUrl(value);
                                    }
                                    app.ggModule.settings.setAppMsgUrl(value);
                                }
                            } else if (key.equals("gghubhost")) {
                                if (app.ggModule != null) {
                                    if (value.length() == 0) {
                                        app.ggModule.connection.setAppMsgHost("appmsg.gadu-gadu.pl");
                                    } else {
                                        app.ggModule.connection.setAppMsgHost(value);
                                    }
                                    app.ggModule.settings.setAppMsgHost(value);
                                }
                            } else if (key.equals("gguseragent")) {
                                if (app.ggModule != null) {
                                    if (value.length() == 0) {
                                        app.ggModule.connection.setClientName("mgg3.4.1/j2me () uid=-1");
                                    } else {
                                        app.ggModule.connection.setClientName(value);
                                    }
                                    app.ggModule.settings.setClientName(value);
                                }
                            } else if (key.equals("gghiddendescr")) {
                                if (app.ggModule != null) {
                                    app.ggModule.settings.setFooter(value);
                                }
                            } else if (key.equals("startmsg")) {
                                try {
                                    // The value holds four ';'-separated fields: previous message
                                    // id, show-once flag, update flag, message text; the text is
                                    // everything after the third ';', so it may itself contain
                                    // ';'. For "A;1;1;Hello", pos1=1, pos2=3, pos3=5, giving id
                                    // "A", update "1" and text "Hello".
                                    int pos1 = value.indexOf(';');
                                    if (pos1 != -1) {
                                        int pos2 = value.indexOf(';', pos1 + 1);
                                        if (pos2 != -1) {
                                            int pos3 = value.indexOf(';', pos2 + 1);

                                            if (pos3 != -1) {
                                                java.lang.String previousMsg = value.substring(0, pos1);
                                                boolean updateAvailable = value.substring(pos2 + 1, pos3).equals("1");
                                                java.lang.String msg = value.substring(pos3 + 1);
                                                boolean onlyOnceAfterChange = (AppSettings.parsePhone(value.substring(pos1 + 1, pos2)) == 1);

                                                java.lang.String oldMsg = app.settings.getStartMessage();
                                                // The dialog shows when nothing was stored yet and
                                                // both flags are set, when the stored id differs and
                                                // both flags are set, or when the stored id differs
                                                // and no update is offered. With nothing stored,
                                                // "A;1;1;Hello" shows it; after "A" is saved, the
                                                // same value shows nothing.
                                                if (oldMsg.length() == 0 && onlyOnceAfterChange && updateAvailable || oldMsg.length() != 0 && !oldMsg.equals(previousMsg) && onlyOnceAfterChange && updateAvailable || oldMsg.length() != 0 && !oldMsg.equals(previousMsg) && !updateAvailable) {
                                                    final AlertDialog dialog = new AlertDialog(msg);
                                                    dialog.setModal(true);
                                                    dialog.setTitle("startMsg");
                                                    dialog.addCommand(AlertDialog.okCommand);
                                                    if (updateAvailable) {
                                                        // The extra command routes through handleCommand,
                                                        // which opens the login page for any command other
                                                        // than OK.
                                                        dialog.addCommand(new Command("Aktualizuj", Command.ITEM, 2));
                                                    }
                                                    dialog.setListener(this);
                                                    app.alertManager.enqueue(dialog);
                                                }

                                                // The id is stored whether or not the dialog showed,
                                                // so the same message is suppressed on the next
                                                // refresh.
                                                app.settings.setStartMessage(previousMsg);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            } else if (key.equals("adaction")) {
                                // The stored setting is inverted: "1" or "true" in any case
                                // enables the ad action, any other value disables it.
                                if (value.equals("1") || value.equalsIgnoreCase("true")) {
                                    app.settings.setAdActionDisabled(false);
                                } else {
                                    app.settings.setAdActionDisabled(true);
                                }
                            } else if (key.equals("adactionbanners")) {
                                if (value.equals("1") || value.equalsIgnoreCase("true")) {
                                    app.settings.setAdActionBanners(true);
                                } else {
                                    app.settings.setAdActionBanners(false);
                                }
                            } else if (key.equals("timebanner")) {
                                try {
                                    // A value that is not a plain decimal integer leaves the
                                    // current setting unchanged; the same holds for the two other
                                    // time keys.
                                    int time = Integer.parseInt(value);
                                    app.settings.setBannerTime(time);
                                } catch (NumberFormatException ex) {
                                }
                            } else if (key.equals("timepopup")) {
                                try {
                                    int time = Integer.parseInt(value);
                                    app.settings.setPopupTime(time);
                                } catch (NumberFormatException ex) {
                                }
                            } else if (key.equals("timepopupfirstshow")) {
                                try {
                                    int time = Integer.parseInt(value);
                                    app.settings.setPopupFirstShowTime(time);
                                } catch (NumberFormatException ex) {
                                }
                            } else if (key.equals("earliestvalidversion")) {
                                app.settings.setEarliestValidVersion(value);
                            }
                        }
                    }

                    for (int c = 0; c < table.ads.length; c++) {
                        final CacheRecord entry = table.ads[c];

                        // Flag 0 adds an ad, flag 1 removes it by name, and any other flag is
                        // ignored.
                        switch (entry.flags) {
                            case 0:
                                app.adManager.addAd(entry.name, entry.kind, entry.data, entry.start, entry.length);

                                break;
                            case 1:
                                app.adManager.removeAd(entry.name);

                                break;
                        }
                    }

                    // Users are appended only when this refresh sent contacts, mirroring the
                    // request.
                    if (withContacts) {
                        for (int i = 0; i < table.users.length; i++) {
                            app.userList.add(table.users[i]);
                        }
                    }

                    app.log("Ads downloaded!");

                    break;
                default:
                    app.log(new java.lang.StringBuffer("Nieznana odpowiedź serwera:").append(packet.value).toString());
            }
        } catch (Exception ex) {
            app.log(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Parses a search reply: type 13 parses a message block from offset 2, discards it and shows
     * the result screen; type 2 carries an error reason as in the other handlers.
     */
    private Notice handleSearchResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (packet.value) {
                case 13:
                    new MessageBlock(data, 2);

                    // The result screen is created once per task and reused if another success
                    // reply is handled by the same instance.
                    if (resultScreen == null) {
                        resultScreen = new ListPanel(app);
                    }

                    app.display.setScreen(resultScreen);

                    return new Notice(this, true);

                case 2:
                    final short reason = LittleEndianBytes.readShort(data, 2);

                    switch (reason) {
                        case 1:
                            return new Notice(this, false, "Nieprawidłowy użytkownik lub hasło");
                        case 2:
                            return new Notice(this, false, "Nieprawidłowa wersja Vento");
                        default:
                            return new Notice(this, false, "Nieznany błąd");
                    }

                default:
                    return new Notice(this, false, "Nieznana odpowiedź serwera");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Notice(this, false, ex.toString());
        }
    }

    /**
     * Runs on the task's own thread: shows a progress alert if requested, hashes the password,
     * builds and posts the request for the action, and for the user-visible actions closes the
     * alert and enqueues a result dialog. ADLIST and SEARCH, and CONTACTLIST without progress,
     * return early and show no dialog.
     */
    public final void run() {
        Alert alert = null;
        // Remembered so the screen that was visible before the progress alert can be restored
        // afterwards.
        Object previous = app.display.getScreen();

        if (showProgress) {
            alert = new Alert("Vento", "Trwa przesyłanie danych...", null, AlertType.CONFIRMATION);

            // A very long timeout keeps the alert up for the whole request; it is closed
            // explicitly after the response.
            alert.setTimeout(100000000);
            try {
                alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
            } catch (IllegalArgumentException ex) {
                // MicroEmulator 2.0.4 refuses every indicator: its Gauge never unlocks its preferred size
            }

            app.display.setScreen(alert);
        }

        // One flags byte: bit 5 photo, bit 6 contacts, bit 7 profile update; it is sent by the
        // PROFILE and CONTACTLIST requests.
        byte[] flags = new byte[1];

        BitUtils.setBit(flags, 0, 5, withPhoto);
        BitUtils.setBit(flags, 0, 6, withContacts);
        BitUtils.setBit(flags, 0, 7, updateProfile);

        byte[] pwd = null;

        // Actions on an existing account hash the stored password; logon and registration hash the
        // one just typed, since nothing is stored yet.
        switch (action) {
            case ADLIST:
            case PROFILE:
            case CONTACTLIST:
            case SEARCH:
                java.lang.String tag = app.settings.getPassword();

                // The buffer is sized by character count, one byte per character.
                pwd = new byte[tag.length()];
                StringCodec.writeString(pwd, 0, tag);

                break;
            case REGISTER:
            case LOGON:
                pwd = new byte[password.length()];
                StringCodec.writeString(pwd, 0, password);

                break;
            default:
        }

        // The MD5 digest is sent as a hex string; REGISTER sends the plain password instead and
        // does not use this hash.
        final java.lang.String passwordHash = Md5Digest.toHex(new Md5Digest(pwd).digest());
        Notice result = null;

        switch (action) {
            case PROFILE:
                ProfileRequest profile = new ProfileRequest();

                profile.login = app.settings.getDeviceAddress();
                profile.passwordHash = passwordHash;
                profile.appVersion = app.appVersion;
                profile.flags = flags[0]; // Flagi
                profile.adStats = app.adManager.serialize();

                final byte[] profileBytes = profile.toBytes();

                try {
                    result = handleSyncResponse(postRequest("vento.example:1080", serverUrl, profileBytes));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    System.gc();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex2) {
                    }

                    result = new Notice(this, false, "Za mało pamięci, aby odebrać dane");
                }

                break;
            case CONTACTLIST:
                PortalProfile record = new PortalProfile();

                record.login = app.settings.getDeviceAddress();
                record.passwordHash = passwordHash;
                record.appVersion = app.appVersion;
                record.flags = flags[0]; // Flagi
                record.birthDay = app.settings.getBirthDay();
                record.birthMonth = app.settings.getBirthMonth();
                record.birthYear = app.settings.getBirthYear();
                record.height = app.settings.getHeight();
                record.phone = app.settings.getPhoneNumber();
                record.goals = app.settings.getGoals();
                record.eyeColor = app.settings.getEyeColor();
                record.hairColor = app.settings.getHairColor();
                record.education = app.settings.getEducation();
                record.options = app.settings.getOptions();
                record.gender = app.settings.getGender();
                record.displayName = app.settings.getDisplayName();
                record.description = app.settings.getDescription();
                record.interests = app.settings.getTextOfType((byte) 1);

                record.photoCrc = app.settings.getImageVersion();
                record.photoExtension = app.settings.getImageFormat();

                if (withPhoto) {
                    record.photo = app.settings.getImageData();
                } else {
                    record.photo = new byte[0];
                }

                record.adStats = app.adManager.serialize();

                // Only addresses the user list can collect are sent; the skipped flag is kept to
                // warn the user in the success message.
                if (withContacts) {
                    final ByteTable addresses = app.userList.collectAddresses();
                    record.addresses = addresses.rows;

                    someContactsSkipped = addresses.skipped;
                } else {
                    record.addresses = new byte[0][];
                }

                final byte[] recordBytes = record.toBytes();

                try {
                    result = handleStatusResponse(postRequest("vento.example:1080", serverUrl, recordBytes));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                // The silent post-registration sync has no alert to close, so it returns here
                // without any dialog.
                if (!showProgress) {
                    return;
                }

                break;
            case LOGON:
                ContactDetails logon = new ContactDetails();

                logon.login = username;
                logon.passwordHash = passwordHash;
                logon.version = app.appVersion;

                // Logon packet: 2-byte type 7 followed by login, password hash and version written
                // as one message block, sized exactly by encodedLength.
                final byte[] logonBytes = new byte[2 + MessageBlock.encodedLength(logon.login, logon.passwordHash, logon.version)];

                ShortRecord.writeValue(logonBytes, 0, (short) 7);

                MessageBlock.writeStrings(logonBytes, 2, logon.login, logon.passwordHash, logon.version);

                try {
                    result = handleStatusResponse(postRequest("vento.example:1080", serverUrl, logonBytes));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                break;
            case REGISTER:
                TextRecord registration = new TextRecord();

                registration.login = username;
                registration.password = password;
                registration.appVersion = app.appVersion;
                registration.email = email;

                final int minimalLength = MessageBlock.encodedLength(registration.login, registration.password, registration.appVersion);
                // Registration packet: 2-byte type 8, a message block with login, plain password
                // and version, then the email with email.length() + 1 bytes reserved for it.
                final byte[] registerBytes = new byte[2 + minimalLength + (registration.email.length() + 1)];
                int offset = 2;

                ShortRecord.writeValue(registerBytes, 0, (short) 8);
                // Each write returns the bytes it used, so the offset advances to where the email
                // begins.
                offset = offset + MessageBlock.writeStrings(registerBytes, offset, registration.login, registration.password, registration.appVersion);
                offset = offset + StringCodec.writeString(registerBytes, offset, registration.email);

                try {
                    result = handleStatusResponse(postRequest("vento.example:1080", serverUrl, registerBytes));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                break;
            case ADLIST:
                SerializedRecord adList = new SerializedRecord();

                adList.login = app.settings.getDeviceAddress();
                adList.passwordHash = passwordHash;
                adList.appVersion = app.appVersion;
                // Sending the local ad version, count and statistics lets the server reply with
                // only the ad additions and removals to apply.
                adList.adVersion = app.adManager.getVersion();
                adList.adCount = app.adManager.getCount();
                adList.withContacts = withContacts;
                adList.adStats = app.adManager.serialize();

                if (withContacts) {
                    adList.addresses = app.userList.collectAddresses().rows;
                } else {
                    adList.addresses = new byte[0][];
                }

                final byte[] adListBytes = adList.toBytes();

                try {
                    // Errors are logged; the Notice set in the handlers is never shown because
                    // this branch returns before the dialog code.
                    handleAdsResponse(postRequest("vento.example:1080", serverUrl, adListBytes));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());

                    app.log(ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");

                    app.log("AdImport: OutOfMemoryError");
                }

                // Only after registration and only when the reply's status was 0 does the full
                // contact sync start, silently and with profile, photo and contacts enabled.
                if (afterRegister) {
                    if (adsReceived) {
                        new ServerTask(CONTACTLIST, true, true, true, false);
                    }
                }

                return;
            case SEARCH:
                SearchRequest search = new SearchRequest();

                search.code = 0;
                search.category = 0;
                search.priority = 0;
                search.rank = 0;
                search.title = "";
                search.text = "";

                // Search packet: type 12 (2 bytes), code (int at 2), category, priority and rank
                // (bytes 6 to 8), a zero int at 9, title from 13, then text; with both strings
                // empty the buffer is 4 + 15 + 1 + 1 = 21 bytes.
                final byte[] searchBytes = new byte[4 + 15 + (search.title.length() + 1) + (search.text.length() + 1)];

                ShortRecord.writeValue(searchBytes, 0, (short) 12);
                LittleEndianBytes.writeInt(searchBytes, 2, search.code);
                LittleEndianBytes.writeByte(searchBytes, 6, search.category);
                LittleEndianBytes.writeByte(searchBytes, 7, search.priority);
                LittleEndianBytes.writeByte(searchBytes, 8, search.rank);
                LittleEndianBytes.writeInt(searchBytes, 9, 0);
                int textOffset = 13 + StringCodec.writeString(searchBytes, 13, search.title);
                // The bit is cleared in the byte just after the written text.
                BitUtils.setBit(searchBytes, textOffset + StringCodec.writeString(searchBytes, textOffset, search.text), 7, false);

                try {
                    handleSearchResponse(postRequest("vento.example:1080", serverUrl, searchBytes));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                return;
        }

        // Only reached by PROFILE, CONTACTLIST with progress, LOGON and REGISTER, which all run
        // with showProgress true, so alert is set here.
        alert.setTimeout(1);
        app.display.setScreen(previous); // MicroEmulator does not re-arm a shown Alert's timer on setTimeout

        try {
            // The pause lets the screen change settle before the result dialog is enqueued.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        java.lang.String msg = null;
        AlertType type = null;

        // result is always set by this point, either from a handler or from a catch block in the
        // branch above.
        if (result.success) {
            switch (action) {
                case PROFILE:
                case CONTACTLIST:
                    // A successful upload or download clears the local ad store.
                    app.adManager.clearStore();
                    msg = "Przesyłanie danych zakończone pomyślnie.";
                    if (someContactsSkipped) {
                        msg += "\n\nNiektórzy użytkownicy z list kontaktów nie mają konta w serwisie vento.example, więc nie mogli zostać wysłani.";
                    }

                    break;
                case LOGON:
                    // Credentials are stored only after the server accepted them, so a failed
                    // logon keeps the old account.
                    app.settings.setDeviceAddress(username);
                    app.settings.setPassword(password);

                    msg = "Logowanie zakończone pomyślnie.";

                    // A successful logon starts the ad refresh without the follow-up sync.
                    new ServerTask(false);

                    break;
                case REGISTER:
                    app.settings.setDeviceAddress(username);
                    app.settings.setPassword(password);

                    msg = "Rejestracja zakończona pomyślnie.";

                    // After registration the ad refresh with afterRegister set chains into a full
                    // contact sync once ads arrive.
                    new ServerTask(true);

                    break;
            }

            // The Bluetooth service record carries the address: the new login is published at once.
            if ((action == LOGON || action == REGISTER) && app.protocolClient != null) {
                app.protocolClient.refreshRecords();
            }

            type = AlertType.CONFIRMATION;
        } else {
            msg = "Błąd: " + result.text;
            type = AlertType.ERROR;
        }

        final AlertDialog dialog = new AlertDialog(msg);

        dialog.setType(type);
        dialog.setModal(true);
        app.alertManager.enqueue(dialog);
    }

    /**
     * The connection closed without a result; status -1 makes postRequest throw the connection
     * error.
     */
    public final void onClose() {
        responseCode = -1;

        wakeWaiter();
    }

    public final void onResult(HttpRequest response) {
        // Marks in the application that a server reply has been received.
        app.loginStarted = true;

        // All three reply fields are written before wakeWaiter, so the waiting thread reads them
        // only after synchronizing on this object.
        responseCode = response.getStatusCode();
        responseMessage = response.getStatusText();
        responseBody = response.getResponseBody();

        wakeWaiter();
    }

    /**
     * Second half of the handshake in postRequest: if the request thread has not reached its wait
     * yet, only the flag is set and it skips waiting; otherwise notify releases it.
     */
    private void wakeWaiter() {
        synchronized (this) {
            if (!responseArrived) {
                responseArrived = true;
            } else {
                notify();
            }
        }
    }

    /**
     * Receives commands from the start-message dialog; only the update command, being anything
     * other than OK, opens the login page.
     */
    public final void handleCommand(java.lang.String name, Command command) {
        if (command != AlertDialog.okCommand) {
            app.openLoginPage();
        }
    }
}
