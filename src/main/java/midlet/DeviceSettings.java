/*
 * Keeps the age range, gender mask, option flags and goal mask used to filter nearby profiles, and
 * serves them through module-aware getters. saveFilter is the main entry: it takes a snapshot of
 * the profiles the user list returns for module 1, writes the new values, turns on flag 1 and
 * compares a fresh list against the snapshot. Flag and goal queries are bit tests against the
 * stored masks.
 */
package midlet;

/**
 * Holds the search filter. Each change is saved through store under its own record id (22, 24, 26,
 * 30 or 47), and unchanged values are never written.
 */
public final class DeviceSettings {
    private AppController app;
    private AppSettingsStore store;

    byte ageFrom;
    byte ageTo;
    byte genders;
    byte flags;
    byte goals;
    boolean pending;
    boolean ready;
    String[] labels;

    DeviceSettings(AppSettingsStore store) {
        // The controller comes from its static instance, so that instance must exist before this
        // object is built.
        this.app = AppController.instance;
        this.store = store;
    }

    /**
     * Only module 1 returns the stored value. Any other module gets a fixed default: 0 here, 99
     * for ageTo and 3 for genders.
     */
    public final byte getAgeFrom(byte module) {
        switch (module) {
            case 1:
                return this.ageFrom;
            default:
                return 0;
        }
    }

    public final byte getAgeTo(byte module) {
        switch (module) {
            case 1:
                return this.ageTo;
            default:
                return 99;
        }
    }

    public final byte getGenders(byte module) {
        switch (module) {
            case 1:
                return this.genders;
            default:
                return 3;
        }
    }

    /**
     * True when flags shares any bit with the given mask.
     */
    public final boolean hasFlag(byte flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * Works on a one-element array because BitUtils.setBit edits an array in place. Only flag
     * values 1 and 4 change the copy; any other value leaves it equal, so nothing is saved.
     */
    private void updateFlags(byte flag, boolean enabled) {
        byte[] boxed = new byte[]{this.flags};
        switch (flag) {
            case 1:
                BitUtils.setBit(boxed, 0, 7, enabled);
                break;
            case 4:
                BitUtils.setBit(boxed, 0, 5, enabled);
                break;
        }
        // Comparing the copy with the old value keeps an unchanged flag byte from being rewritten
        // to record 30.
        if (this.flags == boxed[0]) {
            return;
        }
        this.flags = boxed[0];
        this.store.saveRecord(30, AppSettingsStore.encodeByte(this.flags));
    }

    public final void clearFlag(byte flag) {
        this.updateFlags(flag, false);
    }

    /**
     * Saves each changed value and sets flag 1. It returns true when some profile fetched
     * afterwards is not among those fetched before, so the filter now passes someone new.
     */
    public final boolean saveFilter(byte module, byte ageFrom, byte ageTo, byte genders) {
        // The snapshot is taken before any value changes, so the comparison below sees the
        // profiles under the old filter.
        NearbyUser[] selected = this.app.userList.getProfiles((byte) 1);

        // Each block copies its argument and writes only on change. The switch on the constant 1
        // always takes its single case.
        byte value = ageFrom;
        switch (1) {
            case 1:
                if (this.ageFrom != value) {
                    this.ageFrom = value;
                    this.store.saveRecord(22, AppSettingsStore.encodeByte(this.ageFrom));
                }
                break;
        }

        value = ageTo;
        switch (1) {
            case 1:
                if (this.ageTo != value) {
                    this.ageTo = value;
                    this.store.saveRecord(24, AppSettingsStore.encodeByte(this.ageTo));
                }
                break;
        }

        value = genders;
        switch (1) {
            case 1:
                if (this.genders != value) {
                    this.genders = value;
                    this.store.saveRecord(26, AppSettingsStore.encodeByte(this.genders));
                }
                break;
        }

        this.updateFlags((byte) 1, true);

        NearbyUser[] updated = this.app.userList.getProfiles((byte) 1);
        // Each updated profile is searched for in the snapshot with equals, and the first one with
        // no match returns true. Example: snapshot {A, B} and updated {B, C} give true at C, while
        // updated {A} gives false, so profiles that drop out never count.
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

    /**
     * Record 47 is written only when the goal mask actually changes.
     */
    public final void setGoals(byte goals) {
        if (this.goals == goals) {
            return;
        }
        this.goals = goals;
        this.store.saveRecord(47, AppSettingsStore.encodeByte(this.goals));
    }

    public final boolean hasGoal(byte goal) {
        return (this.goals & goal) != 0;
    }
}
