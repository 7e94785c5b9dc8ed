package midlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Profile settings live in the "GGSettings" record store as 16 records with fixed IDs.
 */
public final class SettingsStore {
    private UserProfile profile;

    SettingsStore(final UserProfile userProfile) {
        this.profile = userProfile;
    }

    /**
     * Defaults are set first, so if the store fails partway the fields not yet read keep these
     * values.
     */
    final void loadSettings() {
        this.profile.userId = 0;
        this.profile.firstName = "";
        this.profile.lastName = "";
        this.profile.status = 1;
        this.profile.mode = 1;
        this.profile.email = "www.vendor.example";
        this.profile.pending = 0;
        this.profile.visible = false;
        this.profile.notifications = true;
        this.profile.phone = "";
        this.profile.address = "";
        this.profile.website = "";
        this.profile.occupation = "";
        this.profile.summary = "www.vendor.example";
        this.profile.online = true;
        RecordStore open = null;
        try {
            boolean b = true;
            final String[] listRecordStores;
            if ((listRecordStores = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < listRecordStores.length; ++i) {
                    // A store that already exists is not seeded again, so its records keep their
                    // IDs.
                    if (listRecordStores[i].equals("GGSettings")) {
                        b = false;
                    }
                }
            }
            open = RecordStore.openRecordStore("GGSettings", true);
            // A new store gets records in this order. RMS numbers records from 1, so userId is 1,
            // email is 6, pending is 7 and blocked is 16.
            if (b) {
                byte[] array = AppSettingsStore.encodeInt(this.profile.userId);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.firstName);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.lastName);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeByte(this.profile.status);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeByte(this.profile.mode);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.email);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeByte(this.profile.pending);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeBoolean(0, this.profile.visible);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeBoolean(0, this.profile.notifications);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.phone);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.address);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.website);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.occupation);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeString(this.profile.summary);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeBoolean(0, this.profile.online);
                open.addRecord(array, 0, array.length);
                array = AppSettingsStore.encodeBoolean(0, this.profile.blocked);
                open.addRecord(array, 0, array.length);
            }
            // Stores with fewer than 16 records are padded with zero-filled 8-byte records. Those
            // read back as 0, "" or false.
            for (byte[] array2 = new byte[8]; open.getNumRecords() < 16; open.addRecord(array2, 0, array2.length)) {
            }
            this.profile.userId = LittleEndianBytes.readInt(open.getRecord(1), 0);
            this.profile.firstName = StringCodec.readStringWithCharset(open.getRecord(2), 0, 0, null);
            this.profile.lastName = StringCodec.readStringWithCharset(open.getRecord(3), 0, 0, null);
            this.profile.status = LittleEndianBytes.readByte(open.getRecord(4), 0);
            this.profile.mode = LittleEndianBytes.readByte(open.getRecord(5), 0);
            this.profile.pending = LittleEndianBytes.readByte(open.getRecord(7), 0);
            // A nonzero pending counter goes up on every load and wraps back to 1 once it passes
            // 100000. Zero stays zero.
            if (this.profile.pending != 0) {
                if (++this.profile.pending > 100000) {
                    this.profile.pending = 1;
                }
                final byte[] array3;
                open.setRecord(7, array3 = AppSettingsStore.encodeByte(this.profile.pending), 0, array3.length);
            }
            this.profile.visible = BitUtils.getBit(open.getRecord(8), 0, 0);
            this.profile.notifications = BitUtils.getBit(open.getRecord(9), 0, 0);
            this.profile.phone = StringCodec.readStringWithCharset(open.getRecord(10), 0, 0, null);
            this.profile.address = StringCodec.readStringWithCharset(open.getRecord(11), 0, 0, null);
            this.profile.website = StringCodec.readStringWithCharset(open.getRecord(12), 0, 0, null);
            this.profile.occupation = StringCodec.readStringWithCharset(open.getRecord(13), 0, 0, null);
            this.profile.summary = StringCodec.readStringWithCharset(open.getRecord(14), 0, 0, null);
            // When settings are ready, record 6 is overwritten with record 14, so email then reads
            // as the summary value.
            if (AppController.instance.settings.isReady()) {
                final byte[] array4;
                open.setRecord(6, array4 = AppSettingsStore.encodeString(this.profile.summary), 0, array4.length);
            }
            this.profile.email = StringCodec.readStringWithCharset(open.getRecord(6), 0, 0, null);
            this.profile.online = BitUtils.getBit(open.getRecord(15), 0, 0);
            this.profile.blocked = BitUtils.getBit(open.getRecord(16), 0, 0);
        } catch (RecordStoreFullException ex) {
            AppController.instance.log(new StringBuffer("GGRMSExc:").append(ex.toString()).toString());
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex2) {
            AppController.instance.log(new StringBuffer("GGRMSExc:").append(ex2.toString()).toString());
            ex2.printStackTrace();
        } catch (RecordStoreException ex3) {
            AppController.instance.log(new StringBuffer("GGRMSExc:").append(ex3.toString()).toString());
            ex3.printStackTrace();
        } finally {
            try {
                // If opening failed, open is null. The resulting exception is caught here.
                open.closeRecordStore();
            } catch (Exception ex6) {
            }
        }
    }

    /**
     * The record ID must be one of the 1 to 16 laid out by loadSettings. Failures are only logged.
     */
    final void saveRecord(final int n, final byte[] array) {
        final byte[] data = array;
        final int recordId = n;
        final int numBytes = array.length;
        RecordStore open = null;
        try {
            (open = RecordStore.openRecordStore("GGSettings", true)).setRecord(recordId, data, 0, numBytes);
        } catch (Exception ex) {
            AppController.instance.log(ex.toString());
            ex.printStackTrace();
        } finally {
            try {
                open.closeRecordStore();
            } catch (Exception ex3) {
            }
        }
    }
}
