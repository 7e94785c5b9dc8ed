/*
 * Keeps the user's profile, notification, display and module options in fields that
 * AppSettingsStore fills at construction. Most setters return early when the value is unchanged;
 * otherwise they update the field and then pass an encoded copy to store.saveRecord under a fixed
 * record number. The image setter, setServerToken and setConsoleOn write every time, and the token
 * and console flag keep no field here. Some setters also act at once on the app, restarting the
 * clock timer, scheduling or cancelling scans, or swapping PostScreen fonts. Derived values come
 * from these fields: the expiry day and remaining days from trialEnd, the version check from
 * dotted-number comparison, and device IDs from CRC values of the address.
 */
package midlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The application settings. AppSettingsStore loads every field from its record; each setter writes
 * through store under the field's record id and skips the write when the value is unchanged.
 */
public final class AppSettings {
    /** Days a version stays usable, counted from its first start (record 37). */
    static final int VALID_DAYS = 30;
    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000). It is a long, so VALID_DAYS * DAY is computed
     * in long; 30 days is 2,592,000,000 ms, more than an int can hold.
     */
    private static final long DAY = 86400000L;

    private AppController app;
    /**
     * Shared with searchFilter, so both objects write through the same store.
     */
    private AppSettingsStore store;
    DeviceSettings searchFilter;

    /**
     * The record number each field is saved under is fixed in its setter, e.g. 1 for birthDay and
     * 4 for height.
     */
    byte birthDay;
    byte birthMonth;
    short birthYear;
    short height;
    /**
     * A bit set read by hasGoal; setGoals replaces the whole byte.
     */
    byte goals;
    byte eyeColor;
    byte hairColor;
    byte education;
    /**
     * A bit set changed one flag at a time by setOption.
     */
    byte options;
    byte gender;
    long phoneNumber;
    String displayName;
    String description;
    String city;
    boolean adActionDisabled;
    String interests;
    boolean adActionBanners;
    /**
     * The version, format and bytes are always written together by setImageData, to records 18, 19
     * and 20.
     */
    int imageVersion;
    String imageFormat;
    byte[] imageData;
    int popupFirstShowTime;
    String versionString;
    /**
     * 0 means free; markPaid lifts it to 1. isMilestone divides it by phase.
     */
    byte count;
    byte phase;
    boolean personSound;
    boolean messageSound;
    boolean personVibrate;
    boolean messageVibrate;
    /**
     * Start time in milliseconds; the expiry moment is this plus VALID_DAYS days.
     */
    long trialEnd;
    String deviceAddress;
    String password;
    int fontSize;
    boolean stripPolish;
    boolean autoScan;
    boolean clockVisible;
    byte startStatus;
    boolean btWarning;
    boolean attributeRequest;
    int bannerTime;
    int popupTime;
    boolean syncAtStart;
    boolean consoleMenu;
    boolean minimizeWarning;
    boolean otoczenieOn;
    boolean ggOn;
    boolean szybkaRandkaOn;
    String startMessage;

    /**
     * This group of fields has no setter in this class, so nothing here writes them to a record.
     */
    boolean ready;
    boolean otoczenieActive;
    boolean ggActive;
    boolean fullScreen;
    /**
     * Set by the constructor and only ever cleared afterwards; it is never persisted.
     */
    private boolean btAvailable;

    /**
     * The device address must be set before loadSettings, which copies it into the display name.
     */
    public AppSettings(AppController app) {
        this.app = app;
        // The store is created first because both the DeviceSettings below and loadSettings at the
        // end depend on it.
        this.store = new AppSettingsStore(app, this);
        this.searchFilter = new DeviceSettings(this.store);
        // Catches Throwable, not just Exception, so an Error raised while creating
        // LocalBluetoothAddress also ends here and leaves an empty address with Bluetooth marked
        // unavailable.
        try {
            this.deviceAddress = new LocalBluetoothAddress().address;
            this.btAvailable = true;
        } catch (Throwable t) {
            this.deviceAddress = "";
            this.btAvailable = false;
        }
        // Runs last, after every field it may read or overwrite has its initial value.
        this.store.loadSettings();
    }

    public final byte getBirthDay() {
        return this.birthDay;
    }

    public final void setBirthDay(byte birthDay) {
        // Same-value calls return before saveRecord, so repeated UI updates cause no storage
        // writes; every setter of this form follows the pattern.
        if (this.birthDay == birthDay) {
            return;
        }
        this.birthDay = birthDay;
        this.store.saveRecord(1, AppSettingsStore.encodeByte(this.birthDay));
    }

    public final byte getBirthMonth() {
        return this.birthMonth;
    }

    public final void setBirthMonth(byte birthMonth) {
        if (this.birthMonth == birthMonth) {
            return;
        }
        this.birthMonth = birthMonth;
        this.store.saveRecord(2, AppSettingsStore.encodeByte(this.birthMonth));
    }

    public final short getBirthYear() {
        return this.birthYear;
    }

    public final void setBirthYear(short birthYear) {
        if (this.birthYear == birthYear) {
            return;
        }
        this.birthYear = birthYear;
        this.store.saveRecord(3, AppSettingsStore.encodeShort(this.birthYear));
    }

    public final short getHeight() {
        return this.height;
    }

    public final void setHeight(short height) {
        if (this.height == height) {
            return;
        }
        this.height = height;
        this.store.saveRecord(4, AppSettingsStore.encodeShort(this.height));
    }

    public final byte getGoals() {
        return this.goals;
    }

    public final boolean hasGoal(byte goal) {
        // Tests one bit: goals 0b0110 with goal 0b0100 gives 0b0100, so true; goal 0b0001 gives 0,
        // so false.
        return (this.goals & goal) != 0;
    }

    public final void setGoals(byte goals) {
        if (this.goals == goals) {
            return;
        }
        this.goals = goals;
        this.store.saveRecord(5, AppSettingsStore.encodeByte(this.goals));
    }

    public final byte getEyeColor() {
        return this.eyeColor;
    }

    public final void setEyeColor(byte eyeColor) {
        if (this.eyeColor == eyeColor) {
            return;
        }
        this.eyeColor = eyeColor;
        this.store.saveRecord(6, AppSettingsStore.encodeByte(this.eyeColor));
    }

    public final byte getHairColor() {
        return this.hairColor;
    }

    public final void setHairColor(byte hairColor) {
        if (this.hairColor == hairColor) {
            return;
        }
        this.hairColor = hairColor;
        this.store.saveRecord(7, AppSettingsStore.encodeByte(this.hairColor));
    }

    public final byte getEducation() {
        return this.education;
    }

    public final void setEducation(byte education) {
        if (this.education == education) {
            return;
        }
        this.education = education;
        this.store.saveRecord(8, AppSettingsStore.encodeByte(this.education));
    }

    public final byte getOptions() {
        return this.options;
    }

    public final boolean hasOption(byte option) {
        return (this.options & option) != 0;
    }

    public final void setOption(byte option, boolean on) {
        // Sets or clears just the given bit. With options 0b0101, option 0b0010 on gives 0b0111;
        // option 0b0100 off gives 0b0001.
        byte value = (byte) (on ? this.options | option : this.options & ~option);
        // Setting a bit that is already set, or clearing one already clear, leaves the value equal
        // and skips the write.
        if (this.options == value) {
            return;
        }
        this.options = value;
        this.store.saveRecord(9, AppSettingsStore.encodeByte(this.options));
    }

    /**
     * 1 for male, 2 for female.
     */
    public final byte getGender() {
        return this.gender;
    }

    public final boolean isMale() {
        // Any value other than 2, including 0, reads as male.
        return this.gender != 2;
    }

    public final void setMale(boolean male) {
        // Only 1 or 2 are ever written, so after a call gender is never 0.
        byte value = (byte) (male ? 1 : 2);
        if (this.gender == value) {
            return;
        }
        this.gender = value;
        this.store.saveRecord(10, AppSettingsStore.encodeByte(this.gender));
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
        // Parsing comes before the comparison, so text that is not a number throws and leaves both
        // the field and record 11 unchanged.
        long value = Long.parseLong(phone);
        if (this.phoneNumber == value) {
            return;
        }
        this.phoneNumber = value;
        this.store.saveRecord(11, AppSettingsStore.encodeLong(this.phoneNumber));
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String name) {
        // Requires the current name to be non-null; the same holds for every setter below that
        // calls equals on its field.
        if (this.displayName.equals(name)) {
            return;
        }
        this.displayName = name;
        this.store.saveRecord(12, AppSettingsStore.encodeString(this.displayName));
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        if (this.description.equals(description)) {
            return;
        }
        this.description = description;
        this.store.saveRecord(13, AppSettingsStore.encodeString(this.description));
    }

    /**
     * The city; null when none is set.
     */
    public final String getCity() {
        // Requires the field to be non-null; an empty city is reported as null, so callers need
        // not test for "".
        return this.city.length() == 0 ? null : this.city;
    }

    public final void setCity(String city) {
        if (this.city.equals(city)) {
            return;
        }
        this.city = city;
        this.store.saveRecord(14, AppSettingsStore.encodeString(this.city));
    }

    public final boolean isAdActionDisabled() {
        return this.adActionDisabled;
    }

    public final void setAdActionDisabled(boolean disabled) {
        if (this.adActionDisabled == disabled) {
            return;
        }
        this.adActionDisabled = disabled;
        this.store.saveRecord(15, AppSettingsStore.encodeBoolean(0, this.adActionDisabled));
    }

    public final String getInterests() {
        return this.interests;
    }

    /**
     * Only type 1 (interests) is stored; other types read as empty.
     */
    public final String getTextOfType(byte type) {
        // Any type other than 1, such as 0 or 2, returns the empty string.
        return type == 1 ? this.interests : "";
    }

    public final void setText(byte type, String text) {
        // The type argument is not consulted; every call compares against and writes interests,
        // record 16.
        if (this.interests.equals(text)) {
            return;
        }
        this.interests = text;
        this.store.saveRecord(16, AppSettingsStore.encodeString(this.interests));
    }

    public final boolean isAdActionBanners() {
        return this.adActionBanners;
    }

    public final void setAdActionBanners(boolean banners) {
        if (this.adActionBanners == banners) {
            return;
        }
        this.adActionBanners = banners;
        this.store.saveRecord(17, AppSettingsStore.encodeBoolean(0, this.adActionBanners));
    }

    /**
     * The image version: the CRC-32 of the image bytes, 0 when there is no image.
     */
    public final int getImageVersion() {
        return this.imageVersion;
    }

    public final String getImageFormat() {
        return this.imageFormat;
    }

    public final byte[] getImageData() {
        return this.imageData;
    }

    public final Image getImage() {
        try {
            // Decodes the stored bytes on each call. An empty or undecodable array throws, and the
            // catch turns that into null.
            return Image.createImage(this.imageData, 0, this.imageData.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final void setImageData(byte[] data, String extension) {
        Crc32 crc = new Crc32();
        // The checksum covers the whole array; for an empty array the version is forced to 0
        // regardless of the checksum value.
        crc.update(data, 0, data.length);
        this.imageVersion = data.length == 0 ? 0 : (int) crc.getValue();
        this.imageFormat = extension;
        this.imageData = data;
        // No equality check here: all three records are rewritten on every call, even with
        // identical data.
        this.store.saveRecord(18, AppSettingsStore.encodeInt(this.imageVersion));
        this.store.saveRecord(19, AppSettingsStore.encodeString(this.imageFormat));
        this.store.saveRecord(20, this.imageData);
    }

    public final void clearImage() {
        // Stores an empty array and format, which makes imageVersion 0 and getImage return null.
        setImageData(new byte[0], "");
    }

    public final int getPopupFirstShowTime() {
        return this.popupFirstShowTime;
    }

    public final void setPopupFirstShowTime(int ticks) {
        if (this.popupFirstShowTime == ticks) {
            return;
        }
        this.popupFirstShowTime = ticks;
        this.store.saveRecord(23, AppSettingsStore.encodeInt(this.popupFirstShowTime));
    }

    public final void setEarliestValidVersion(String version) {
        if (this.versionString.equals(version)) {
            return;
        }
        this.versionString = version;
        this.store.saveRecord(25, AppSettingsStore.encodeString(this.versionString));
    }

    /**
     * Stored now, compared with buildShortId at the next start.
     */
    public final void setServerToken(String token) {
        // Writes on every call; no field keeps the token in memory.
        this.store.saveRecord(27, AppSettingsStore.encodeString(token));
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
        // Only the first call ever writes: once count is 1 the early return above skips the rest.
        this.count = 1;
        this.store.saveRecord(31, AppSettingsStore.encodeByte(this.count));
    }

    /**
     * Every phase-th start after the first profile save.
     */
    public final boolean isMilestone() {
        // With phase 5, count 10 gives true and count 7 false; count 0 is false without dividing.
        // phase must be non-zero whenever count is, or the modulo throws ArithmeticException.
        return this.count != 0 && this.count % this.phase == 0;
    }

    public final boolean isPersonSoundOn() {
        return this.personSound;
    }

    public final void setPersonSoundOn(boolean personSound) {
        if (this.personSound == personSound) {
            return;
        }
        this.personSound = personSound;
        this.store.saveRecord(33, AppSettingsStore.encodeBoolean(0, this.personSound));
    }

    public final boolean isMessageSoundOn() {
        return this.messageSound;
    }

    public final void setMessageSoundOn(boolean messageSound) {
        if (this.messageSound == messageSound) {
            return;
        }
        this.messageSound = messageSound;
        this.store.saveRecord(34, AppSettingsStore.encodeBoolean(0, this.messageSound));
    }

    public final boolean isPersonVibrateOn() {
        return this.personVibrate;
    }

    public final void setPersonVibrateOn(boolean personVibrate) {
        if (this.personVibrate == personVibrate) {
            return;
        }
        this.personVibrate = personVibrate;
        this.store.saveRecord(35, AppSettingsStore.encodeBoolean(0, this.personVibrate));
    }

    public final boolean isMessageVibrateOn() {
        return this.messageVibrate;
    }

    public final void setMessageVibrateOn(boolean messageVibrate) {
        if (this.messageVibrate == messageVibrate) {
            return;
        }
        this.messageVibrate = messageVibrate;
        this.store.saveRecord(36, AppSettingsStore.encodeBoolean(0, this.messageVibrate));
    }

    /**
     * True while the portal names an earliest valid version (record 25) newer than the running
     * one. Only then does this version expire, VALID_DAYS after its first start (record 37).
     */
    public final boolean isVersionCurrent() {
        // An empty record 25 short-circuits to false before compareVersions runs. Running 1.2 with
        // record 1.3 compares as -1, so true; running 1.3 with 1.3 gives 0, so false.
        return this.versionString.length() != 0 && compareVersions(this.app.appVersion, this.versionString) < 0;
    }

    /**
     * Whole days left, rounded up: at least 1 until the expiry time, 0 from then on.
     */
    public final int getRemainingDays() {
        // Expiry moment minus now. Because DAY is a long the sum never overflows an int.
        long left = this.trialEnd + VALID_DAYS * DAY - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        // Rounds up: 1.5 days left becomes (1.5 DAY + DAY - 1) / DAY = 2; exactly 1 day left stays
        // 1.
        return (int) ((left + DAY - 1) / DAY);
    }

    /**
     * The expiry day as d.MM.yyyy.
     */
    public final String getExpiryDate() {
        Calendar calendar = Calendar.getInstance();
        // Interprets the expiry moment in the device's default time zone.
        calendar.setTime(new Date(this.trialEnd + VALID_DAYS * DAY));
        // Calendar.MONTH counts from 0, so 1 is added; month 3 then becomes "03" below, while the
        // day is never padded, so day 5 stays "5".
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
        // Runs until both strings are used up; a string that ends early contributes 0 for each
        // missing part, so "1.0" equals "1".
        while (i < a.length() || j < b.length()) {
            int x = 0;
            for (; i < a.length() && a.charAt(i) != '.'; i++) {
                // Non-digit characters are skipped, so a part such as "2b" counts as 2.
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
            // The first unequal part decides; tracing "1.9" against "1.10", parts 1 and 1 match,
            // then 9 is below 10, giving -1.
            if (x != y) {
                return x < y ? -1 : 1;
            }
            // Steps past the dot that ended each part; a string already at its end moves beyond
            // it, and the loop test then sees it as finished.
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
        this.store.saveRecord(39, AppSettingsStore.encodeString(this.deviceAddress));
    }

    /**
     * Empty, or the ':'-prefixed Bluetooth placeholder: no portal account yet.
     */
    public final boolean isEmptyAddress() {
        // Example: ":abc" and "" both count as empty, so getDisplayAddress shows "" for them.
        return this.deviceAddress.length() == 0 || this.deviceAddress.charAt(0) == ':';
    }

    public final String getDisplayAddress() {
        return isEmptyAddress() ? "" : this.deviceAddress;
    }

    public final boolean isBtAvailable() {
        return this.btAvailable;
    }

    public final void clearBtAvailable() {
        // Only the in-memory flag changes; nothing is saved, so a new AppSettings checks Bluetooth
        // again.
        this.btAvailable = false;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        if (this.password.equals(password)) {
            return;
        }
        this.password = password;
        this.store.saveRecord(40, AppSettingsStore.encodeString(this.password));
    }

    public final int getFontSize() {
        return this.fontSize;
    }

    public final void setFontSize(int fontSize) {
        if (this.fontSize == fontSize) {
            return;
        }
        this.fontSize = fontSize;
        this.store.saveRecord(41, AppSettingsStore.encodeInt(this.fontSize));
        // Both shared PostScreen fonts follow the new size immediately. The size must be one
        // accepted by Font.getFont, or it throws IllegalArgumentException after the record is
        // already saved.
        PostScreen.headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
        PostScreen.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, this.fontSize);
    }

    public final boolean isStripPolish() {
        return this.stripPolish;
    }

    public final void setStripPolish(boolean stripPolish) {
        if (this.stripPolish == stripPolish) {
            return;
        }
        this.stripPolish = stripPolish;
        this.store.saveRecord(42, AppSettingsStore.encodeBoolean(0, this.stripPolish));
    }

    /**
     * Automatic scanning: switching it on schedules the next scan, switching it off cancels it.
     */
    public final boolean isAutoScan() {
        return this.autoScan;
    }

    public final void setAutoScan(boolean autoScan) {
        if (this.autoScan == autoScan) {
            return;
        }
        this.autoScan = autoScan;
        this.store.saveRecord(43, AppSettingsStore.encodeBoolean(0, this.autoScan));
        // Before the protocol exists the choice is only stored; nothing is scheduled or cancelled.
        if (this.app.protocol != null) {
            if (autoScan) {
                this.app.protocol.scheduleSearch();
            } else {
                this.app.protocol.cancelTimer();
            }
        }
    }

    public final boolean isClockVisible() {
        return this.clockVisible;
    }

    public final void setClockVisible(boolean clockVisible) {
        if (this.clockVisible == clockVisible) {
            return;
        }
        this.clockVisible = clockVisible;
        this.store.saveRecord(44, AppSettingsStore.encodeBoolean(0, this.clockVisible));
        // The timer starts or stops at once, right after the new value is saved.
        if (clockVisible) {
            this.app.startTimer();
        } else {
            this.app.stopTimer();
        }
    }

    public final byte getStartStatus() {
        return this.startStatus;
    }

    public final void setStartStatus(byte startStatus) {
        if (this.startStatus == startStatus) {
            return;
        }
        this.startStatus = startStatus;
        this.store.saveRecord(45, AppSettingsStore.encodeByte(this.startStatus));
    }

    /**
     * Record 46 creates the console at start; a change takes effect at the next start.
     */
    public final boolean isConsoleOn() {
        // Reports whether a console object exists now, not the value last passed to setConsoleOn.
        return this.app.console != null;
    }

    public final void setConsoleOn(boolean on) {
        // Writes every time and changes no field, so isConsoleOn keeps its answer for the current
        // run.
        this.store.saveRecord(46, AppSettingsStore.encodeBoolean(0, on));
    }

    public final boolean isBtWarningOn() {
        return this.btWarning;
    }

    public final void setBtWarningOn(boolean btWarning) {
        if (this.btWarning == btWarning) {
            return;
        }
        this.btWarning = btWarning;
        this.store.saveRecord(48, AppSettingsStore.encodeBoolean(0, this.btWarning));
    }

    public final boolean isAttributeRequestOn() {
        return this.attributeRequest;
    }

    public final int getBannerTime() {
        return this.bannerTime;
    }

    public final void setBannerTime(int ticks) {
        if (this.bannerTime == ticks) {
            return;
        }
        this.bannerTime = ticks;
        this.store.saveRecord(50, AppSettingsStore.encodeInt(this.bannerTime));
    }

    public final int getPopupTime() {
        return this.popupTime;
    }

    public final void setPopupTime(int ticks) {
        if (this.popupTime == ticks) {
            return;
        }
        this.popupTime = ticks;
        this.store.saveRecord(51, AppSettingsStore.encodeInt(this.popupTime));
    }

    public final boolean isSyncAtStart() {
        return this.syncAtStart;
    }

    public final void setSyncAtStart(boolean syncAtStart) {
        if (this.syncAtStart == syncAtStart) {
            return;
        }
        this.syncAtStart = syncAtStart;
        this.store.saveRecord(52, AppSettingsStore.encodeBoolean(0, this.syncAtStart));
    }

    public final boolean isConsoleMenuOn() {
        return this.consoleMenu;
    }

    public final void setConsoleMenuOn(boolean consoleMenu) {
        if (this.consoleMenu == consoleMenu) {
            return;
        }
        this.consoleMenu = consoleMenu;
        this.store.saveRecord(53, AppSettingsStore.encodeBoolean(0, this.consoleMenu));
    }

    public final boolean isMinimizeWarningOn() {
        return this.minimizeWarning;
    }

    public final void setMinimizeWarningOn(boolean minimizeWarning) {
        if (this.minimizeWarning == minimizeWarning) {
            return;
        }
        this.minimizeWarning = minimizeWarning;
        this.store.saveRecord(54, AppSettingsStore.encodeBoolean(0, this.minimizeWarning));
    }

    /**
     * The Otoczenie module as loaded at start; the setters change only the next start.
     */
    public final boolean isOtoczenieActive() {
        return this.otoczenieActive;
    }

    public final boolean isOtoczenieOn() {
        return this.otoczenieOn;
    }

    public final void setOtoczenieOn(boolean enabled) {
        if (this.otoczenieOn == enabled) {
            return;
        }
        this.otoczenieOn = enabled;
        this.store.saveRecord(55, AppSettingsStore.encodeBoolean(0, this.otoczenieOn));
    }

    /**
     * The Gadu-Gadu module as loaded at start.
     */
    public final boolean isGgActive() {
        return this.ggActive;
    }

    public final boolean isGgOn() {
        return this.ggOn;
    }

    public final void setGgOn(boolean ggOn) {
        if (this.ggOn == ggOn) {
            return;
        }
        this.ggOn = ggOn;
        this.store.saveRecord(56, AppSettingsStore.encodeBoolean(0, this.ggOn));
    }

    /**
     * The SzybkaRandka module.
     */
    public final boolean isChecksumOk() {
        // Returns the same flag as isSzybkaRandkaOn.
        return this.szybkaRandkaOn;
    }

    public final boolean isSzybkaRandkaOn() {
        return this.szybkaRandkaOn;
    }

    public final void setSzybkaRandkaOn(boolean szybkaRandkaOn) {
        if (this.szybkaRandkaOn == szybkaRandkaOn) {
            return;
        }
        this.szybkaRandkaOn = szybkaRandkaOn;
        this.store.saveRecord(57, AppSettingsStore.encodeBoolean(0, this.szybkaRandkaOn));
    }

    public final String getStartMessage() {
        return this.startMessage;
    }

    public final void setStartMessage(String message) {
        if (this.startMessage.equals(message)) {
            return;
        }
        this.startMessage = message;
        this.store.saveRecord(58, AppSettingsStore.encodeString(this.startMessage));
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
        // Chains two checksums: the address is hashed, its decimal text is hashed again, and that
        // result is rendered in decimal.
        return crcText(buildDeviceId());
    }

    private static String crcText(String text) {
        // getBytes uses the platform's default encoding, so the result can differ between
        // platforms for non-ASCII text.
        byte[] data = text.getBytes();
        Crc32 crc = new Crc32();
        crc.update(data, 0, data.length);
        return String.valueOf(crc.getValue());
    }

    /**
     * 0 for text that is not a number, e.g. an empty phone from the server.
     */
    static long parsePhone(String text) {
        try {
            // Null also ends in the catch, since Long.parseLong reports null as a
            // NumberFormatException, so it too yields 0.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
