package midlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The application settings. SettingsStore2 loads every field from its record; each setter writes
 * through store under the field's record id and skips the write when the value is unchanged.
 */
public final class AppSettings {
    /** Days a version stays usable, counted from its first start (record 37). */
    static final int VALID_DAYS = 30;
    private static final long DAY = 86400000L;

    private AppController c;
    private SettingsStore2 store;
    DeviceSettings uiController;

    byte kind;
    byte level;
    short width;
    short height;
    byte flags;
    byte style;
    byte align;
    byte pattern;
    byte options;
    byte status;
    long phoneNumber;
    String displayName;
    String subtitle;
    String url;
    boolean sticky;
    String text;
    boolean vibrateOnly;
    int imageLength;
    String imageName;
    byte[] imageData;
    int offset;
    String versionString;
    byte count;
    byte phase;
    boolean autoRun;
    boolean silent;
    boolean alarmOn;
    boolean ledOn;
    long trialEnd;
    String deviceAddress;
    String tag;
    int fontSize;
    boolean online;
    boolean muted;
    boolean hidden;
    byte priority;
    boolean pending;
    boolean spare;
    int lastPage;
    int pageTotal;
    boolean dirty;
    boolean expanded;
    boolean queued;
    boolean notifyEnabled;
    boolean keepLight;
    boolean mirrored;
    String startMessage;

    boolean ready;
    boolean active;
    boolean locked;
    boolean fullScreen;
    private boolean btChecked;

    /**
     * The device address must be set before loadSettings, which copies it into the display name.
     */
    public AppSettings(AppController c) {
        this.c = c;
        this.store = new SettingsStore2(c, this);
        this.uiController = new DeviceSettings(this.store);
        try {
            this.deviceAddress = new LocalBluetoothAddress().address;
            this.btChecked = true;
        } catch (Throwable t) {
            this.deviceAddress = "";
            this.btChecked = false;
        }
        this.store.loadSettings();
    }

    public final byte getKind() {
        return this.kind;
    }

    public final void setKind(byte kind) {
        if (this.kind == kind) {
            return;
        }
        this.kind = kind;
        this.store.saveRecord(1, SettingsStore2.encodeByte(this.kind));
    }

    public final byte getLevel() {
        return this.level;
    }

    public final void setLevel(byte level) {
        if (this.level == level) {
            return;
        }
        this.level = level;
        this.store.saveRecord(2, SettingsStore2.encodeByte(this.level));
    }

    public final short getWidth() {
        return this.width;
    }

    public final void setWidth(short width) {
        if (this.width == width) {
            return;
        }
        this.width = width;
        this.store.saveRecord(3, SettingsStore2.encodeShort(this.width));
    }

    public final short getHeight() {
        return this.height;
    }

    public final void setHeight(short height) {
        if (this.height == height) {
            return;
        }
        this.height = height;
        this.store.saveRecord(4, SettingsStore2.encodeShort(this.height));
    }

    public final byte getFlags() {
        return this.flags;
    }

    public final boolean hasFlag(byte flag) {
        return (this.flags & flag) != 0;
    }

    public final void setFlags(byte flags) {
        if (this.flags == flags) {
            return;
        }
        this.flags = flags;
        this.store.saveRecord(5, SettingsStore2.encodeByte(this.flags));
    }

    public final byte getStyle() {
        return this.style;
    }

    public final void setStyle(byte style) {
        if (this.style == style) {
            return;
        }
        this.style = style;
        this.store.saveRecord(6, SettingsStore2.encodeByte(this.style));
    }

    public final byte getAlign() {
        return this.align;
    }

    public final void setAlign(byte align) {
        if (this.align == align) {
            return;
        }
        this.align = align;
        this.store.saveRecord(7, SettingsStore2.encodeByte(this.align));
    }

    public final byte getPattern() {
        return this.pattern;
    }

    public final void setPattern(byte pattern) {
        if (this.pattern == pattern) {
            return;
        }
        this.pattern = pattern;
        this.store.saveRecord(8, SettingsStore2.encodeByte(this.pattern));
    }

    public final byte getOptions() {
        return this.options;
    }

    public final boolean hasOption(byte option) {
        return (this.options & option) != 0;
    }

    public final void setOption(byte option, boolean on) {
        byte value = (byte) (on ? this.options | option : this.options & ~option);
        if (this.options == value) {
            return;
        }
        this.options = value;
        this.store.saveRecord(9, SettingsStore2.encodeByte(this.options));
    }

    /**
     * 1 for male, 2 for female.
     */
    public final byte getStatus() {
        return this.status;
    }

    public final boolean isAvailable() {
        return this.status != 2;
    }

    public final void setAvailable(boolean male) {
        byte value = (byte) (male ? 1 : 2);
        if (this.status == value) {
            return;
        }
        this.status = value;
        this.store.saveRecord(10, SettingsStore2.encodeByte(this.status));
    }

    public final long getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * The number sent over Bluetooth; it is the stored number itself.
     */
    public final long getPhoneCode() {
        return this.phoneNumber;
    }

    /**
     * Throws NumberFormatException for text that is not a number.
     */
    public final void setPhone(String phone) {
        long value = Long.parseLong(phone);
        if (this.phoneNumber == value) {
            return;
        }
        this.phoneNumber = value;
        this.store.saveRecord(11, SettingsStore2.encodeLong(this.phoneNumber));
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String name) {
        if (this.displayName.equals(name)) {
            return;
        }
        this.displayName = name;
        this.store.saveRecord(12, SettingsStore2.encodeString(this.displayName));
    }

    public final String getTitle() {
        return this.subtitle;
    }

    public final void setTitle(String title) {
        if (this.subtitle.equals(title)) {
            return;
        }
        this.subtitle = title;
        this.store.saveRecord(13, SettingsStore2.encodeString(this.subtitle));
    }

    /**
     * The city; null when none is set.
     */
    public final String getNote() {
        return this.url.length() == 0 ? null : this.url;
    }

    public final void setNote(String note) {
        if (this.url.equals(note)) {
            return;
        }
        this.url = note;
        this.store.saveRecord(14, SettingsStore2.encodeString(this.url));
    }

    public final boolean isSticky() {
        return this.sticky;
    }

    public final void setAdActionDisabled(boolean disabled) {
        if (this.sticky == disabled) {
            return;
        }
        this.sticky = disabled;
        this.store.saveRecord(15, SettingsStore2.encodeBoolean(0, this.sticky));
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Only type 1 (interests) is stored; other types read as empty.
     */
    public final String getTextOfType(byte type) {
        return type == 1 ? this.text : "";
    }

    public final void setText(byte type, String text) {
        if (this.text.equals(text)) {
            return;
        }
        this.text = text;
        this.store.saveRecord(16, SettingsStore2.encodeString(this.text));
    }

    public final boolean isVibrateOnly() {
        return this.vibrateOnly;
    }

    public final void setAdActionBanners(boolean banners) {
        if (this.vibrateOnly == banners) {
            return;
        }
        this.vibrateOnly = banners;
        this.store.saveRecord(17, SettingsStore2.encodeBoolean(0, this.vibrateOnly));
    }

    /**
     * The image version: the CRC-32 of the image bytes, 0 when there is no image.
     */
    public final int getImageLength() {
        return this.imageLength;
    }

    public final String getImageName() {
        return this.imageName;
    }

    public final byte[] getImageData() {
        return this.imageData;
    }

    public final Image getImage() {
        try {
            return Image.createImage(this.imageData, 0, this.imageData.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final void setImageData(byte[] data, String extension) {
        Crc32 crc = new Crc32();
        crc.update(data, 0, data.length);
        this.imageLength = data.length == 0 ? 0 : (int) crc.getValue();
        this.imageName = extension;
        this.imageData = data;
        this.store.saveRecord(18, SettingsStore2.encodeInt(this.imageLength));
        this.store.saveRecord(19, SettingsStore2.encodeString(this.imageName));
        this.store.saveRecord(20, this.imageData);
    }

    public final void clearImage() {
        setImageData(new byte[0], "");
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void setPopupFirstShowTime(int ticks) {
        if (this.offset == ticks) {
            return;
        }
        this.offset = ticks;
        this.store.saveRecord(23, SettingsStore2.encodeInt(this.offset));
    }

    public final void setEarliestValidVersion(String version) {
        if (this.versionString.equals(version)) {
            return;
        }
        this.versionString = version;
        this.store.saveRecord(25, SettingsStore2.encodeString(this.versionString));
    }

    /**
     * Stored now, compared with buildShortId at the next start.
     */
    public final void setServerToken(String token) {
        this.store.saveRecord(27, SettingsStore2.encodeString(token));
    }

    public final boolean isFullScreen() {
        return this.fullScreen;
    }

    public final boolean isFree() {
        return this.count == 0;
    }

    public final void markPaid() {
        if (this.count != 0) {
            return;
        }
        this.count = 1;
        this.store.saveRecord(31, SettingsStore2.encodeByte(this.count));
    }

    /**
     * Every phase-th start after the first profile save.
     */
    public final boolean isMilestone() {
        return this.count != 0 && this.count % this.phase == 0;
    }

    public final boolean isAutoRun() {
        return this.autoRun;
    }

    public final void setAutoRun(boolean autoRun) {
        if (this.autoRun == autoRun) {
            return;
        }
        this.autoRun = autoRun;
        this.store.saveRecord(33, SettingsStore2.encodeBoolean(0, this.autoRun));
    }

    public final boolean isSilent() {
        return this.silent;
    }

    public final void setSilent(boolean silent) {
        if (this.silent == silent) {
            return;
        }
        this.silent = silent;
        this.store.saveRecord(34, SettingsStore2.encodeBoolean(0, this.silent));
    }

    public final boolean isAlarmOn() {
        return this.alarmOn;
    }

    public final void setAlarmOn(boolean alarmOn) {
        if (this.alarmOn == alarmOn) {
            return;
        }
        this.alarmOn = alarmOn;
        this.store.saveRecord(35, SettingsStore2.encodeBoolean(0, this.alarmOn));
    }

    public final boolean isLedOn() {
        return this.ledOn;
    }

    public final void setLedOn(boolean ledOn) {
        if (this.ledOn == ledOn) {
            return;
        }
        this.ledOn = ledOn;
        this.store.saveRecord(36, SettingsStore2.encodeBoolean(0, this.ledOn));
    }

    /**
     * True while the portal names an earliest valid version (record 25) newer than the running
     * one. Only then does this version expire, VALID_DAYS after its first start (record 37).
     */
    public final boolean isVersionCurrent() {
        return this.versionString.length() != 0 && compareVersions(this.c.appVersion, this.versionString) < 0;
    }

    /**
     * Whole days left, rounded up: at least 1 until the expiry time, 0 from then on.
     */
    public final int getRemainingDays() {
        long left = this.trialEnd + VALID_DAYS * DAY - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        return (int) ((left + DAY - 1) / DAY);
    }

    /**
     * The expiry day as d.MM.yyyy.
     */
    public final String getExpiryDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(this.trialEnd + VALID_DAYS * DAY));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        return calendar.get(Calendar.DAY_OF_MONTH) + "." + month + "." + calendar.get(Calendar.YEAR);
    }

    /**
     * Compares dotted version numbers part by part, e.g. "1.9" before "1.10".
     */
    private static int compareVersions(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() || j < b.length()) {
            int x = 0;
            for (; i < a.length() && a.charAt(i) != '.'; i++) {
                if (Character.isDigit(a.charAt(i))) {
                    x = x * 10 + (a.charAt(i) - '0');
                }
            }
            int y = 0;
            for (; j < b.length() && b.charAt(j) != '.'; j++) {
                if (Character.isDigit(b.charAt(j))) {
                    y = y * 10 + (b.charAt(j) - '0');
                }
            }
            if (x != y) {
                return x < y ? -1 : 1;
            }
            i++;
            j++;
        }
        return 0;
    }

    /**
     * True in the start after the MIDlet version changed.
     */
    public final boolean isReady() {
        return this.ready;
    }

    public final String getDeviceAddress() {
        return this.deviceAddress;
    }

    public final void setDeviceAddress(String address) {
        if (this.deviceAddress.equals(address)) {
            return;
        }
        this.deviceAddress = address;
        this.store.saveRecord(39, SettingsStore2.encodeString(this.deviceAddress));
    }

    /**
     * Empty, or the ':'-prefixed Bluetooth placeholder: no portal account yet.
     */
    public final boolean isEmptyAddress() {
        return this.deviceAddress.length() == 0 || this.deviceAddress.charAt(0) == ':';
    }

    public final String getDisplayAddress() {
        return isEmptyAddress() ? "" : this.deviceAddress;
    }

    public final boolean isBtChecked() {
        return this.btChecked;
    }

    public final void clearBtChecked() {
        this.btChecked = false;
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String tag) {
        if (this.tag.equals(tag)) {
            return;
        }
        this.tag = tag;
        this.store.saveRecord(40, SettingsStore2.encodeString(this.tag));
    }

    public final int getFontSize() {
        return this.fontSize;
    }

    public final void setFontSize(int fontSize) {
        if (this.fontSize == fontSize) {
            return;
        }
        this.fontSize = fontSize;
        this.store.saveRecord(41, SettingsStore2.encodeInt(this.fontSize));
        PostScreen.headerFont = Font.getFont(0, 0, this.fontSize);
        PostScreen.labelFont = Font.getFont(0, 1, this.fontSize);
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        if (this.online == online) {
            return;
        }
        this.online = online;
        this.store.saveRecord(42, SettingsStore2.encodeBoolean(0, this.online));
    }

    /**
     * Automatic scanning: switching it on schedules the next scan, switching it off cancels it.
     */
    public final boolean isMuted() {
        return this.muted;
    }

    public final void setMuted(boolean muted) {
        if (this.muted == muted) {
            return;
        }
        this.muted = muted;
        this.store.saveRecord(43, SettingsStore2.encodeBoolean(0, this.muted));
        if (this.c.protocol != null) {
            if (muted) {
                this.c.protocol.scheduleSearch();
            } else {
                this.c.protocol.cancelTimer();
            }
        }
    }

    public final boolean isClockVisible() {
        return this.hidden;
    }

    public final void setHidden(boolean hidden) {
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        this.store.saveRecord(44, SettingsStore2.encodeBoolean(0, this.hidden));
        if (hidden) {
            this.c.startTimer();
        } else {
            this.c.stopTimer();
        }
    }

    public final byte getPriority() {
        return this.priority;
    }

    public final void setPriority(byte priority) {
        if (this.priority == priority) {
            return;
        }
        this.priority = priority;
        this.store.saveRecord(45, SettingsStore2.encodeByte(this.priority));
    }

    /**
     * Record 46 creates the console at start; a change takes effect at the next start.
     */
    public final boolean isConsoleOn() {
        return this.c.console != null;
    }

    public final void setConsoleOn(boolean on) {
        this.store.saveRecord(46, SettingsStore2.encodeBoolean(0, on));
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final void clearPending(boolean pending) {
        if (this.pending == pending) {
            return;
        }
        this.pending = pending;
        this.store.saveRecord(48, SettingsStore2.encodeBoolean(0, this.pending));
    }

    public final boolean isTimeFormat24h() {
        return this.spare;
    }

    public final int getLastPage() {
        return this.lastPage;
    }

    public final void setBannerTime(int ticks) {
        if (this.lastPage == ticks) {
            return;
        }
        this.lastPage = ticks;
        this.store.saveRecord(50, SettingsStore2.encodeInt(this.lastPage));
    }

    public final int getPageTotal() {
        return this.pageTotal;
    }

    public final void setPopupTime(int ticks) {
        if (this.pageTotal == ticks) {
            return;
        }
        this.pageTotal = ticks;
        this.store.saveRecord(51, SettingsStore2.encodeInt(this.pageTotal));
    }

    public final boolean needsRefresh() {
        return this.dirty;
    }

    public final void setDirty(boolean dirty) {
        if (this.dirty == dirty) {
            return;
        }
        this.dirty = dirty;
        this.store.saveRecord(52, SettingsStore2.encodeBoolean(0, this.dirty));
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setExpanded(boolean expanded) {
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        this.store.saveRecord(53, SettingsStore2.encodeBoolean(0, this.expanded));
    }

    public final boolean isQueued() {
        return this.queued;
    }

    public final void clearQueued(boolean queued) {
        if (this.queued == queued) {
            return;
        }
        this.queued = queued;
        this.store.saveRecord(54, SettingsStore2.encodeBoolean(0, this.queued));
    }

    /**
     * The Otoczenie module as loaded at start; the setters change only the next start.
     */
    public final boolean isActive() {
        return this.active;
    }

    public final boolean isNotifyEnabled() {
        return this.notifyEnabled;
    }

    public final void setNotifyEnabled(boolean enabled) {
        if (this.notifyEnabled == enabled) {
            return;
        }
        this.notifyEnabled = enabled;
        this.store.saveRecord(55, SettingsStore2.encodeBoolean(0, this.notifyEnabled));
    }

    /**
     * The Gadu-Gadu module as loaded at start.
     */
    public final boolean isLocked() {
        return this.locked;
    }

    public final boolean isKeepLight() {
        return this.keepLight;
    }

    public final void setKeepLight(boolean keepLight) {
        if (this.keepLight == keepLight) {
            return;
        }
        this.keepLight = keepLight;
        this.store.saveRecord(56, SettingsStore2.encodeBoolean(0, this.keepLight));
    }

    /**
     * The SzybkaRandka module.
     */
    public final boolean isChecksumOk() {
        return this.mirrored;
    }

    public final boolean isMirrored() {
        return this.mirrored;
    }

    public final void setMirrored(boolean mirrored) {
        if (this.mirrored == mirrored) {
            return;
        }
        this.mirrored = mirrored;
        this.store.saveRecord(57, SettingsStore2.encodeBoolean(0, this.mirrored));
    }

    public final String getStartMessage() {
        return this.startMessage;
    }

    public final void setStartMessage(String message) {
        if (this.startMessage.equals(message)) {
            return;
        }
        this.startMessage = message;
        this.store.saveRecord(58, SettingsStore2.encodeString(this.startMessage));
    }

    /**
     * The number shown as "SNumber": the CRC-32 of the device address, in decimal.
     */
    public final String buildDeviceId() {
        return crcText(this.deviceAddress);
    }

    /**
     * The AdCode for this device: the CRC-32 of its SNumber, in decimal.
     */
    public final String buildShortId() {
        return crcText(buildDeviceId());
    }

    private static String crcText(String s) {
        byte[] data = s.getBytes();
        Crc32 crc = new Crc32();
        crc.update(data, 0, data.length);
        return String.valueOf(crc.getValue());
    }

    /**
     * 0 for text that is not a number, e.g. an empty phone from the server.
     */
    static long parsePhone(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
