/*
 * Keeps the account and connection settings. A SettingsStore is given this object, and
 * loadSettings is called on it during construction. Each setter compares with the current value
 * first, so repeating a value costs no write. The string setters differ in how they treat null,
 * and markPending can only move its flag from zero to one.
 */
package midlet;

/**
 * Each setter writes through store under its own record id, 1 to 16, and skips the write when
 * the value is unchanged.
 */
public final class UserProfile {
    int userId;
    String password;
    String server;
    byte startStatus;
    byte lastStatus;
    String description;
    byte pending;
    boolean friendsOnly;
    boolean footerOn;
    String proxy;
    String appMsgUrl;
    String appMsgHost;
    String clientName;
    String footer;
    boolean autoReconnect;
    boolean messageAcks;
    /**
     * Field initializers run before the constructor body, so store already exists when
     * loadSettings is called.
     */
    private SettingsStore store = new SettingsStore(this);

    /**
     * loadSettings runs once, here; no other method in this class calls it.
     */
    public UserProfile() {
        this.store.loadSettings();
    }

    public final int getUserId() {
        return this.userId;
    }

    public final void setUserId(int userId) {
        // Record 1 holds the id encoded as an int.
        if (this.userId == userId) {
            return;
        }

        this.userId = userId;
        this.store.saveRecord(1, AppSettingsStore.encodeInt(this.userId));
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        // The current value is the receiver of equals, so it must be non-null here. The setters
        // for proxy, appMsgUrl, appMsgHost and clientName compare the other way round.
        if (this.password.equals(password)) {
            return;
        }

        this.password = password;
        this.store.saveRecord(2, AppSettingsStore.encodeString(this.password));
    }

    public final String getServer() {
        return this.server;
    }

    public final void setServer(String server) {
        // As with setPassword, server must already be non-null before this is called.
        if (this.server.equals(server)) {
            return;
        }

        this.server = server;
        this.store.saveRecord(3, AppSettingsStore.encodeString(this.server));
    }

    public final byte getStartStatus() {
        return this.startStatus;
    }

    public final void setStartStatus(byte startStatus) {
        if (this.startStatus == startStatus) {
            return;
        }

        this.startStatus = startStatus;
        this.store.saveRecord(4, AppSettingsStore.encodeByte(this.startStatus));
    }

    public final byte getLastStatus() {
        return this.lastStatus;
    }

    public final void setLastStatus(byte lastStatus) {
        if (this.lastStatus == lastStatus) {
            return;
        }

        this.lastStatus = lastStatus;
        this.store.saveRecord(5, AppSettingsStore.encodeByte(this.lastStatus));
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        // description must likewise be non-null before this comparison runs.
        if (this.description.equals(description)) {
            return;
        }

        this.description = description;
        this.store.saveRecord(6, AppSettingsStore.encodeString(this.description));
    }

    /**
     * pending is only ever raised to 1 here. Once it is positive, later calls write nothing, and
     * no method in this class lowers it.
     */
    public final void markPending() {
        if (this.pending > 0) {
            return;
        }

        this.pending = 1;
        this.store.saveRecord(7, AppSettingsStore.encodeByte(this.pending));
    }

    public final boolean isFriendsOnly() {
        return this.friendsOnly;
    }

    public final void setFriendsOnly(boolean friendsOnly) {
        if (this.friendsOnly == friendsOnly) {
            return;
        }

        this.friendsOnly = friendsOnly;
        // Booleans go through encodeBoolean with 0 as the first argument, the same for records 8,
        // 9, 15 and 16.
        this.store.saveRecord(8, AppSettingsStore.encodeBoolean(0, this.friendsOnly));
    }

    public final boolean isFooterOn() {
        return this.footerOn;
    }

    public final void setFooterOn(boolean footerOn) {
        if (this.footerOn == footerOn) {
            return;
        }

        this.footerOn = footerOn;
        this.store.saveRecord(9, AppSettingsStore.encodeBoolean(0, this.footerOn));
    }

    public final String getProxy() {
        return this.proxy;
    }

    public final void setProxy(String proxy) {
        // Null or empty input is ignored, so proxy, appMsgUrl, appMsgHost and clientName cannot be
        // cleared through their setters.
        if (proxy == null || proxy.length() == 0) {
            return;
        }

        // The argument is the receiver here, so a null current proxy is fine: any non-empty
        // argument differs from it and is written.
        if (proxy.equals(this.proxy)) {
            return;
        }

        this.proxy = proxy;
        this.store.saveRecord(10, AppSettingsStore.encodeString(this.proxy));
    }

    public final String getAppMsgUrl() {
        return this.appMsgUrl;
    }

    public final void setAppMsgUrl(String appMsgUrl) {
        if (appMsgUrl == null || appMsgUrl.length() == 0) {
            return;
        }

        if (appMsgUrl.equals(this.appMsgUrl)) {
            return;
        }

        this.appMsgUrl = appMsgUrl;
        this.store.saveRecord(11, AppSettingsStore.encodeString(this.appMsgUrl));
    }

    public final String getAppMsgHost() {
        return this.appMsgHost;
    }

    public final void setAppMsgHost(String appMsgHost) {
        if (appMsgHost == null || appMsgHost.length() == 0) {
            return;
        }

        if (appMsgHost.equals(this.appMsgHost)) {
            return;
        }

        this.appMsgHost = appMsgHost;
        this.store.saveRecord(12, AppSettingsStore.encodeString(this.appMsgHost));
    }

    public final String getClientName() {
        return this.clientName;
    }

    public final void setClientName(String clientName) {
        // The test length() <= 0 has the same effect as the empty check in the other setters.
        if (clientName == null || clientName.length() <= 0) {
            return;
        }

        if (clientName.equals(this.clientName)) {
            return;
        }

        this.clientName = clientName;
        this.store.saveRecord(13, AppSettingsStore.encodeString(this.clientName));
    }

    public final String getFooter() {
        return this.footer;
    }

    public final void setFooter(String footer) {
        if (this.footer.equals(footer)) {
            return;
        }

        // The length limit is checked after equality, so the current footer must be non-null. A
        // different footer over 70 characters is dropped without a write; for example, 71
        // characters leaves footer unchanged, while exactly 70 is stored.
        if (footer.length() > 70) {
            return;
        }

        this.footer = footer;
        this.store.saveRecord(14, AppSettingsStore.encodeString(this.footer));
    }

    public final boolean isAutoReconnect() {
        return this.autoReconnect;
    }

    public final void setAutoReconnect(boolean autoReconnect) {
        if (this.autoReconnect == autoReconnect) {
            return;
        }

        this.autoReconnect = autoReconnect;
        this.store.saveRecord(15, AppSettingsStore.encodeBoolean(0, this.autoReconnect));
    }

    public final boolean isMessageAcks() {
        return this.messageAcks;
    }

    public final void setMessageAcks(boolean messageAcks) {
        if (this.messageAcks == messageAcks) {
            return;
        }

        this.messageAcks = messageAcks;
        this.store.saveRecord(16, AppSettingsStore.encodeBoolean(0, this.messageAcks));
    }
}
