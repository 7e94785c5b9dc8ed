package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

public final class ServerTask implements Runnable, ResultListener, CommandListener2 {
    // Zadanie synchronizacji/logowania/rejestracji

    private static final byte PROFILE = 1;
    private static final byte CONTACTLIST = 2;
    private static final byte LOGON = 3;
    private static final byte REGISTER = 4;
    private static final byte ADLIST = 5;
    private static final byte VERSIONCHECK = 6;

    private AppController app = AppController.instance;

    private java.lang.String responseMessage;

    private byte[] responseBody;

    private byte action; // PROFILE, CONTACTLIST, LOGON, REGISTER, ADLIST lub VERSIONCHECK

    private boolean updateProfile;
    private boolean sendContacts;
    private boolean withContacts;

    private java.lang.String username;
    private java.lang.String email;

    private java.lang.String password;

    private java.lang.String serverUrl;

    private ListPanel resultScreen;

    private boolean showProgress = true;

    private boolean adsReceived;

    private boolean someContactsSkipped;

    private int responseCode;

    private boolean responseArrived;

    private boolean afterRegister;

    // Zadanie synchronizacji
    private ServerTask(byte action, boolean updateProfile, boolean sendContacts, boolean withContacts, boolean showProgress) {
        this.action = action;
        this.updateProfile = updateProfile;
        this.sendContacts = sendContacts;
        this.withContacts = withContacts;
        this.showProgress = showProgress;

        loadServerUrl();

        new Thread(this).start();
    }

    public ServerTask(byte action, boolean updateProfile, boolean sendContacts, boolean withContacts) {
        this(action, updateProfile, sendContacts, withContacts, true);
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

    public ServerTask(boolean afterRegister) {
        this.afterRegister = afterRegister;

        showProgress = false;

        withContacts = app.settings.needsRefresh();
        action = ADLIST;

        loadServerUrl();

        new Thread(this).start();
    }

    private void loadServerUrl() {
        serverUrl = app.getAppProperty2("Inspiro-HTTP-URL");
        if (serverUrl == null) {
            serverUrl = "/_export/connectToServer.php";
        }
    }

    private byte[] postRequest(java.lang.String url, java.lang.String file, byte[] data) throws IOException {
        HttpRequest request = new HttpRequest(url, this);
        request.setRequest("POST", file);

        request.addHeader("User-Agent", new java.lang.StringBuffer("Vento_").append(AppController.instance.appVersion).append('/')
                .append(System.getProperty("microedition.platform")).toString());
        request.addHeader("Accept", "application/octet-stream");
        request.addHeader("Host", "vento.example");
        request.addHeader("Connection", "close");
        request.addHeader("Content-Type", "application/octet-stream");
        request.addHeader("Content-Length", String.valueOf(data.length));
        request.setBody(data);

        request.connect(); // odpowiedź przyjdzie przez onClose() lub onResult(HttpRequest)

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

    private Notice handleSyncResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (packet.value) {
                case 1:
                    ContactRecord2 profile = new ContactRecord2(data, 2);

                    if (updateProfile) {
                        app.settings.setKind(profile.version);
                        app.settings.setLevel(profile.subVersion);
                        app.settings.setWidth(profile.widthHint);
                        app.settings.setHeight(profile.heightHint);
                        app.settings.setFlags(profile.flagA);
                        app.settings.setStyle(profile.flagB);
                        app.settings.setAlign(profile.flagC);
                        app.settings.setPattern(profile.flagD);
                        app.settings.setAvailable(profile.flagF != 2);
                        app.settings.setDisplayName(profile.title);
                        app.settings.setTitle(profile.author);
                        app.settings.setText((byte) 1, profile.subject);
                    }

                    if (sendContacts) {
                        if (profile.payload.length != 0) {
                            app.settings.setImageData(profile.payload, profile.tag);
                        }
                    }

                    if (app.protocolClient != null) {
                        app.protocolClient.refreshRecords();
                    }

                    if (withContacts) {
                        for (int i = 0; i < profile.entries.length; i++) {
                            app.userList.add(profile.entries[i]);
                        }
                    }

                    return new Notice(this, true);

                case 2:
                    short reason;

                    switch (reason = ByteCodec3.readShort(data, 2)) {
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

    private Notice handleLoginResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (packet.value) {
                case 2:
                    switch (ByteCodec3.readShort(data, 2)) {
                        case 0:
                            return new Notice(this, true);
                        case 1:
                            return new Notice(this, false, "Nieprawidłowy użytkownik lub hasło");
                        case 2:
                            return new Notice(this, false, "Nieprawidłowa wersja Vento");
                        case 3:
                            java.lang.String tag = StringCodec.readStringWithCharset(data, 4, 0, null);

                            if (tag.length() == 0) {
                                tag = "Inny błąd";
                            }

                            return new Notice(this, false, tag);
                        default:
                            return new Notice(this, false, "Nieznany błąd");
                    }

                default:
                    return new Notice(this, false, new java.lang.StringBuffer("Nieznana odpowiedź serwera:").append(packet.value).toString());
            }
        } catch (Exception ex) {
            return new Notice(this, false, ex.toString());
        }
    }

    private void handleAdsResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (ByteCodec3.readShort(data, 2)) {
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
                        final java.lang.String s = table.properties[i];
                        int cut = s.indexOf('=');

                        if (cut != -1) {
                            final java.lang.String key = s.substring(0, cut).toLowerCase();
                            final java.lang.String value = s.substring(cut + 1);

                            if (key.equals("gghubaddr")) {
                                if (app.ambientModule != null) {
                                    if (value.length() == 0) {
                                        app.ambientModule.connection.setProxyHost("mobileproxy.gadu-gadu.pl:1080");
                                    } else {
                                        app.ambientModule.connection.setProxyHost(value);
                                    }
                                    app.ambientModule.settings.setPhone(value);
                                }
                            } else if (key.equals("gghuburl")) {
                                if (app.ambientModule != null) {
                                    if (value.length() == 0) {
                                        app.ambientModule.connection.setAppMsgUrl("http://appmsg.gadu-gadu.pl/appsvc/appmsg4.asp?fmnumber=0");
                                    } else {
                                        app.ambientModule.connection.setAppMsgUrl(value);
                                    }
                                    app.ambientModule.settings.setAddress(value);
                                }
                            } else if (key.equals("gghubhost")) {
                                if (app.ambientModule != null) {
                                    if (value.length() == 0) {
                                        app.ambientModule.connection.setAppMsgHost("appmsg.gadu-gadu.pl");
                                    } else {
                                        app.ambientModule.connection.setAppMsgHost(value);
                                    }
                                    app.ambientModule.settings.setWebsite(value);
                                }
                            } else if (key.equals("gguseragent")) {
                                if (app.ambientModule != null) {
                                    if (value.length() == 0) {
                                        app.ambientModule.connection.setClientName("mgg3.4.1/j2me () uid=-1");
                                    } else {
                                        app.ambientModule.connection.setClientName(value);
                                    }
                                    app.ambientModule.settings.setOccupation(value);
                                }
                            } else if (key.equals("gghiddendescr")) {
                                if (app.ambientModule != null) {
                                    app.ambientModule.settings.setSummary(value);
                                }
                            } else if (key.equals("startmsg")) {
                                try {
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
                                                if (oldMsg.length() == 0 && onlyOnceAfterChange && updateAvailable || oldMsg.length() != 0 && !oldMsg.equals(previousMsg) && onlyOnceAfterChange && updateAvailable || oldMsg.length() != 0 && !oldMsg.equals(previousMsg) && !updateAvailable) {
                                                    final AlertDialog dialog = new AlertDialog(msg);
                                                    dialog.setModal(true);
                                                    dialog.setTitle("startMsg");
                                                    dialog.addCommand(AlertDialog.okCommand);
                                                    if (updateAvailable) {
                                                        dialog.addCommand(new Command("Aktualizuj", Command.ITEM, 2));
                                                    }
                                                    dialog.setListener(this);
                                                    app.alertManager.enqueue(dialog);
                                                }

                                                app.settings.setStartMessage(previousMsg);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            } else if (key.equals("adaction")) {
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
                                    int i2 = Integer.parseInt(value);
                                    app.settings.setBannerTime(i2);
                                } catch (NumberFormatException ex) {
                                }
                            } else if (key.equals("timepopup")) {
                                try {
                                    int i2 = Integer.parseInt(value);
                                    app.settings.setPopupTime(i2);
                                } catch (NumberFormatException ex) {
                                }
                            } else if (key.equals("timepopupfirstshow")) {
                                try {
                                    int i2 = Integer.parseInt(value);
                                    app.settings.setPopupFirstShowTime(i2);
                                } catch (NumberFormatException ex) {
                                }
                            } else if (key.equals("earliestvalidversion")) {
                                app.settings.setEarliestValidVersion(value);
                            }
                        }
                    }

                    for (int c = 0; c < table.ads.length; c++) {
                        final CacheRecord entry = table.ads[c];

                        switch (entry.flags) {
                            case 0:
                                app.adManager.addAd(entry.name, entry.kind, entry.data, entry.start, entry.length);

                                break;
                            case 1:
                                app.adManager.removeAd(entry.name);

                                break;
                        }
                    }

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

    private Notice handleRegisterResponse(byte[] data) {
        ShortRecord packet;

        try {
            packet = new ShortRecord(data, 0);

            switch (packet.value) {
                case 13:
                    new MessageBlock(data, 2);

                    if (resultScreen == null) {
                        resultScreen = new ListPanel(app);
                    }

                    app.display.setScreen(resultScreen);

                    return new Notice(this, true);

                case 2:
                    final short reason = ByteCodec3.readShort(data, 2);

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

    public final void run() {
        Alert alert = null;
        Object previous = app.display.getScreen();

        if (showProgress) {
            alert = new Alert("Vento", "Trwa przesyłanie danych...", null, AlertType.CONFIRMATION);

            alert.setTimeout(100000000);
            try {
                alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
            } catch (IllegalArgumentException ex) {
                // MicroEmulator 2.0.4 refuses every indicator: its Gauge never unlocks its preferred size
            }

            app.display.setScreen(alert);
        }

        byte[] flags = new byte[1];

        BitUtils.setBit(flags, 0, 5, sendContacts);
        BitUtils.setBit(flags, 0, 6, withContacts);
        BitUtils.setBit(flags, 0, 7, updateProfile);

        byte[] pwd = null;

        switch (action) {
            case ADLIST:
            case PROFILE:
            case CONTACTLIST:
            case VERSIONCHECK:
                java.lang.String tag = app.settings.getTag();

                pwd = new byte[tag.length()];
                StringCodec.writeString(pwd, 0, tag);

                break;
            case REGISTER:
            case LOGON:
                java.lang.String pass = password;

                pwd = new byte[pass.length()];
                StringCodec.writeString(pwd, 0, pass);

                break;
            default:
        }

        final java.lang.String passwordHash = Md5Digest.toHex(new Md5Digest(pwd).digest());
        Notice result = null;

        switch (action) {
            case PROFILE:
                Packet2 profile = new Packet2();

                profile.title = app.settings.getDeviceAddress();
                profile.url = passwordHash;
                profile.author = app.appVersion;
                profile.kind = flags[0]; // Flagi
                profile.chunks = app.adManager.serialize();

                final byte[] data = profile.toBytes();

                try {
                    result = handleSyncResponse(postRequest("vento.example:1080", serverUrl, data));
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
                ContactRecord2 record = new ContactRecord2();

                record.nickname = app.settings.getDeviceAddress();
                record.city = passwordHash;
                record.note = app.appVersion;
                record.kind = flags[0]; // Flagi
                record.version = app.settings.getKind();
                record.subVersion = app.settings.getLevel();
                record.widthHint = app.settings.getWidth();
                record.heightHint = app.settings.getHeight();
                record.timestamp = app.settings.getPhoneNumber();
                record.flagA = app.settings.getFlags();
                record.flagB = app.settings.getStyle();
                record.flagC = app.settings.getAlign();
                record.flagD = app.settings.getPattern();
                record.flagE = app.settings.getOptions();
                record.flagF = app.settings.getStatus();
                record.title = app.settings.getDisplayName();
                record.author = app.settings.getTitle();
                record.subject = app.settings.getTextOfType((byte) 1);

                record.crc = app.settings.getImageLength();
                record.tag = app.settings.getImageName();

                if (sendContacts) {
                    record.payload = app.settings.getImageData();
                } else {
                    record.payload = new byte[0];
                }

                record.blocksA = app.adManager.serialize();

                if (withContacts) {
                    final ByteTable record2 = app.userList.collectAddresses();
                    record.blocksB = record2.rows;

                    someContactsSkipped = record2.enabled;
                } else {
                    record.blocksB = new byte[0][];
                }

                final byte[] data2 = record.toBytes();

                try {
                    result = handleLoginResponse(postRequest("vento.example:1080", serverUrl, data2));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                if (!showProgress) {
                    return;
                }

                break;
            case LOGON:
                ContactDetails packet3 = new ContactDetails();

                packet3.login = username;
                packet3.passwordHash = passwordHash;
                packet3.version = app.appVersion;

                final byte[] packet4 = new byte[2 + MessageBlock.encodedLength(packet3.login, packet3.passwordHash, packet3.version)];

                final ContactDetails details = packet3;
                ShortRecord.writeValue(packet4, 0, (short) 7);

                MessageBlock.writeStrings(packet4, 2, details.login, details.passwordHash, details.version);

                try {
                    result = handleLoginResponse(postRequest("vento.example:1080", serverUrl, packet4));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                break;
            case REGISTER:
                TextRecord packet5 = new TextRecord();

                packet5.label = username;
                packet5.value = password;
                packet5.hint = app.appVersion;
                packet5.extra = email;

                final int minimalLength = MessageBlock.encodedLength(packet5.label, packet5.value, packet5.hint);
                final byte[] packet6 = new byte[2 + minimalLength + (packet5.extra.length() + 1)];
                int l = 2;

                ShortRecord.writeValue(packet6, 0, (short) 8);
                l = l + MessageBlock.writeStrings(packet6, l, packet5.label, packet5.value, packet5.hint);
                l = l + StringCodec.writeString(packet6, l, packet5.extra);

                try {
                    result = handleLoginResponse(postRequest("vento.example:1080", serverUrl, packet6));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                break;
            case ADLIST:
                SerializedRecord packet7 = new SerializedRecord();

                packet7.name = app.settings.getDeviceAddress();
                packet7.label = passwordHash;
                packet7.extra = app.appVersion;
                packet7.level = app.adManager.getVersion();
                packet7.rank = app.adManager.getCount();
                packet7.enabled = withContacts;
                packet7.blocksA = app.adManager.serialize();

                if (withContacts) {
                    packet7.blocksB = app.userList.collectAddresses().rows;
                } else {
                    packet7.blocksB = new byte[0][];
                }

                final byte[] data3 = packet7.toBytes();

                try {
                    handleAdsResponse(postRequest("vento.example:1080", serverUrl, data3));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());

                    app.log(ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");

                    app.log("AdImport: OutOfMemoryError");
                }

                if (afterRegister) {
                    if (adsReceived) {
                        new ServerTask(CONTACTLIST, true, true, true, false);
                    }
                }

                return;
            case VERSIONCHECK:
                Header2 packet8 = new Header2();

                packet8.code = 0;
                packet8.category = 0;
                packet8.priority = 0;
                packet8.rank = 0;
                packet8.title = "";
                packet8.text = "";

                final byte[] packet9 = new byte[4 + 15 + (packet8.title.length() + 1) + (packet8.text.length() + 1)];

                ShortRecord.writeValue(packet9, 0, (short) 12);
                LittleEndianBytes.writeInt(packet9, 2, packet8.code);
                ByteCodec2.writeByte(packet9, 6, packet8.category);
                ByteCodec2.writeByte(packet9, 7, packet8.priority);
                ByteCodec2.writeByte(packet9, 8, packet8.rank);
                LittleEndianBytes.writeInt(packet9, 9, 0);
                int m = 13 + StringCodec.writeString(packet9, 13, packet8.title);
                BitUtils.setBit(packet9, m + StringCodec.writeString(packet9, m, packet8.text), 7, false);

                try {
                    handleRegisterResponse(postRequest("vento.example:1080", serverUrl, packet9));
                } catch (Exception ex) {
                    result = new Notice(this, false, ex.toString());
                } catch (OutOfMemoryError ex) {
                    result = new Notice(this, false, "Za mało pamięci, aby wysłać dane");
                }

                return;
        }

        alert.setTimeout(1);
        app.display.setScreen(previous); // MicroEmulator does not re-arm a shown Alert's timer on setTimeout

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        java.lang.String msg = null;
        AlertType t = null;

        if (result.visible) {
            switch (action) {
                case PROFILE:
                case CONTACTLIST:
                    app.adManager.clearStore();
                    msg = "Przesyłanie danych zakończone pomyślnie.";
                    if (someContactsSkipped) {
                        msg += "\n\nNiektórzy użytkownicy z list kontaktów nie mają konta w serwisie vento.example, więc nie mogli zostać wysłani.";
                    }

                    break;
                case LOGON:
                    app.settings.setDeviceAddress(username);
                    app.settings.setTag(password);

                    msg = "Logowanie zakończone pomyślnie.";

                    new ServerTask(false);

                    break;
                case REGISTER:
                    app.settings.setDeviceAddress(username);
                    app.settings.setTag(password);

                    msg = "Rejestracja zakończona pomyślnie.";

                    new ServerTask(true);

                    break;
            }

            // The Bluetooth service record carries the address: the new login is published at once.
            if ((action == LOGON || action == REGISTER) && app.protocolClient != null) {
                app.protocolClient.refreshRecords();
            }

            t = AlertType.CONFIRMATION;
        } else {
            msg = "Błąd: " + result.text;
            t = AlertType.ERROR;
        }

        final AlertDialog dialog = new AlertDialog(msg);

        dialog.setType(t);
        dialog.setModal(true);
        app.alertManager.enqueue(dialog);
    }

    public final void onClose() {
        responseCode = -1;

        wakeWaiter();
    }

    public final void onResult(HttpRequest response) {
        app.loginStarted = true;

        responseCode = response.getStatusCode();
        responseMessage = response.getStatusText();
        responseBody = response.getResponseBody();

        wakeWaiter();
    }

    private void wakeWaiter() {
        synchronized (this) {
            if (!responseArrived) {
                responseArrived = true;
            } else {
                notify();
            }
        }
    }

    public final void handleCommand(java.lang.String name, Command command) {
        if (command != AlertDialog.okCommand) {
            app.openLoginPage();
        }
    }
}
