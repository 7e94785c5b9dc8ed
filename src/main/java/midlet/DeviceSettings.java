package midlet;

/**
 * Holds device settings. Each change is saved through sender under its own record id (22, 24, 26,
 * 30 or 47), and unchanged values are never written.
 */
public final class DeviceSettings {
    private AppController context;
    private SettingsStore2 sender;

    byte volume;
    byte brightness;
    byte speed;
    byte flags;
    byte notifyFlags;
    boolean pending;
    boolean ready;
    String[] labels;

    DeviceSettings(SettingsStore2 deviceProfile) {
        this.context = AppController.instance;
        this.sender = deviceProfile;
    }

    /**
     * Only version 1 returns the stored value. Any other version gets a fixed default: 0 here, 99
     * for brightness and 3 for speed.
     */
    public final byte getVolume(byte version) {
        switch (version) {
            case 1:
                return this.volume;
            default:
                return 0;
        }
    }

    public final byte getBrightness(byte version) {
        switch (version) {
            case 1:
                return this.brightness;
            default:
                return 99;
        }
    }

    public final byte getSpeed(byte version) {
        switch (version) {
            case 1:
                return this.speed;
            default:
                return 3;
        }
    }

    public final boolean hasFlag(byte flag) {
        return (this.flags & flag) != 0;
    }

    private void updateFlags(byte flag, boolean enabled) {
        // A one-element array lets BitUtils.setBit change the byte in place. Only flags 1 and 4
        // map to bits (7 and 5); any other flag leaves flags unchanged, so nothing is saved.
        byte[] boxed = new byte[]{this.flags};
        switch (flag) {
            case 1:
                BitUtils.setBit(boxed, 0, 7, enabled);
                break;
            case 4:
                BitUtils.setBit(boxed, 0, 5, enabled);
                break;
        }
        if (this.flags == boxed[0]) {
            return;
        }
        this.flags = boxed[0];
        this.sender.saveRecord(30, SettingsStore2.encodeByte(this.flags));
    }

    public final void clearFlag(byte flag) {
        this.updateFlags(flag, false);
    }

    /**
     * Saves each changed value and sets flag 1. It returns true when some profile fetched
     * afterwards is not among those fetched before, so the filter now passes someone new.
     */
    public final boolean applyValues(byte version, byte volume, byte brightness, byte speed) {
        NearbyUser[] selected = this.context.userList.getProfiles((byte) 1);

        byte value = volume;
        switch (1) {
            case 1:
                if (this.volume != value) {
                    this.volume = value;
                    this.sender.saveRecord(22, SettingsStore2.encodeByte(this.volume));
                }
                break;
        }

        value = brightness;
        switch (1) {
            case 1:
                if (this.brightness != value) {
                    this.brightness = value;
                    this.sender.saveRecord(24, SettingsStore2.encodeByte(this.brightness));
                }
                break;
        }

        value = speed;
        switch (1) {
            case 1:
                if (this.speed != value) {
                    this.speed = value;
                    this.sender.saveRecord(26, SettingsStore2.encodeByte(this.speed));
                }
                break;
        }

        this.updateFlags((byte) 1, true);

        NearbyUser[] updated = this.context.userList.getProfiles((byte) 1);
        for (int i = 0; i < updated.length; ++i) {
            int j = 0;
            for (; j < selected.length; ++j) {
                if (selected[j].equals(updated[i])) {
                    break;
                }
            }
            if (j == selected.length) {
                return true;
            }
        }
        return false;
    }

    public final void setNotifyFlags(byte flags) {
        if (this.notifyFlags == flags) {
            return;
        }
        this.notifyFlags = flags;
        this.sender.saveRecord(47, SettingsStore2.encodeByte(this.notifyFlags));
    }

    public final boolean hasNotifyFlag(byte flag) {
        return (this.notifyFlags & flag) != 0;
    }
}
