package midlet;

/**
 * Each setter writes through notifier under its own record id, 1 to 16, and skips the write when
 * the value is unchanged.
 */
public final class UserProfile {
    int userId;
    String firstName;
    String lastName;
    byte status;
    byte mode;
    String email;
    byte pending;
    boolean visible;
    boolean notifications;
    String phone;
    String address;
    String website;
    String occupation;
    String summary;
    boolean online;
    boolean blocked;
    /**
     * Field initializers run before the constructor body, so notifier already exists when
     * loadSettings is called.
     */
    private SettingsStore notifier = new SettingsStore(this);

    public UserProfile() {
        this.notifier.loadSettings();
    }

    public final int getUserId() {
        return this.userId;
    }

    public final void setUserId(int userId) {
        if (this.userId == userId) {
            return;
        }

        this.userId = userId;
        this.notifier.saveRecord(1, AppSettingsStore.encodeInt(this.userId));
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final void setFirstName(String firstName) {
        // The current value is the receiver of equals, so it must be non-null here. The setters
        // for phone, address, website and occupation compare the other way round.
        if (this.firstName.equals(firstName)) {
            return;
        }

        this.firstName = firstName;
        this.notifier.saveRecord(2, AppSettingsStore.encodeString(this.firstName));
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final void setLastName(String lastName) {
        if (this.lastName.equals(lastName)) {
            return;
        }

        this.lastName = lastName;
        this.notifier.saveRecord(3, AppSettingsStore.encodeString(this.lastName));
    }

    public final byte getStatus() {
        return this.status;
    }

    public final void setStatus(byte status) {
        if (this.status == status) {
            return;
        }

        this.status = status;
        this.notifier.saveRecord(4, AppSettingsStore.encodeByte(this.status));
    }

    public final byte getMode() {
        return this.mode;
    }

    public final void setMode(byte mode) {
        if (this.mode == mode) {
            return;
        }

        this.mode = mode;
        this.notifier.saveRecord(5, AppSettingsStore.encodeByte(this.mode));
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String email) {
        if (this.email.equals(email)) {
            return;
        }

        this.email = email;
        this.notifier.saveRecord(6, AppSettingsStore.encodeString(this.email));
    }

    /**
     * One-way: pending only goes from 0 to 1 and is saved once. Nothing in this class resets it.
     */
    public final void markPending() {
        if (this.pending > 0) {
            return;
        }

        this.pending = 1;
        this.notifier.saveRecord(7, AppSettingsStore.encodeByte(this.pending));
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        if (this.visible == visible) {
            return;
        }

        this.visible = visible;
        this.notifier.saveRecord(8, AppSettingsStore.encodeBoolean(0, this.visible));
    }

    public final boolean isNotifications() {
        return this.notifications;
    }

    public final void setNotifications(boolean notifications) {
        if (this.notifications == notifications) {
            return;
        }

        this.notifications = notifications;
        this.notifier.saveRecord(9, AppSettingsStore.encodeBoolean(0, this.notifications));
    }

    public final String getPhone() {
        return this.phone;
    }

    public final void setPhone(String phone) {
        // Null or empty input is ignored, so phone, address, website and occupation cannot be
        // cleared through their setters.
        if (phone == null || phone.length() == 0) {
            return;
        }

        if (phone.equals(this.phone)) {
            return;
        }

        this.phone = phone;
        this.notifier.saveRecord(10, AppSettingsStore.encodeString(this.phone));
    }

    public final String getAddress() {
        return this.address;
    }

    public final void setAddress(String address) {
        if (address == null || address.length() == 0) {
            return;
        }

        if (address.equals(this.address)) {
            return;
        }

        this.address = address;
        this.notifier.saveRecord(11, AppSettingsStore.encodeString(this.address));
    }

    public final String getWebsite() {
        return this.website;
    }

    public final void setWebsite(String website) {
        if (website == null || website.length() == 0) {
            return;
        }

        if (website.equals(this.website)) {
            return;
        }

        this.website = website;
        this.notifier.saveRecord(12, AppSettingsStore.encodeString(this.website));
    }

    public final String getOccupation() {
        return this.occupation;
    }

    public final void setOccupation(String occupation) {
        if (occupation == null || occupation.length() <= 0) {
            return;
        }

        if (occupation.equals(this.occupation)) {
            return;
        }

        this.occupation = occupation;
        this.notifier.saveRecord(13, AppSettingsStore.encodeString(this.occupation));
    }

    public final String getSummary() {
        return this.summary;
    }

    public final void setSummary(String summary) {
        // Equality is checked before length, so an unchanged value returns early. Text longer than
        // 70 characters is dropped without notice.
        if (this.summary.equals(summary)) {
            return;
        }

        if (summary.length() > 70) {
            return;
        }

        this.summary = summary;
        this.notifier.saveRecord(14, AppSettingsStore.encodeString(this.summary));
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        if (this.online == online) {
            return;
        }

        this.online = online;
        this.notifier.saveRecord(15, AppSettingsStore.encodeBoolean(0, this.online));
    }

    public final boolean isBlocked() {
        return this.blocked;
    }

    public final void setBlocked(boolean blocked) {
        if (this.blocked == blocked) {
            return;
        }

        this.blocked = blocked;
        this.notifier.saveRecord(16, AppSettingsStore.encodeBoolean(0, this.blocked));
    }
}
