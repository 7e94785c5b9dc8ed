/*
 * Loads and saves the user profile in an RMS record store holding one setting per record.
 * loadSettings first fills the profile with defaults, creates the store with those values if it
 * did not exist, pads it to 16 records, and then reads every record back into the profile. A
 * nonzero pending value is raised on each load and written back. saveRecord overwrites one record
 * by id, using the same numbering as loadSettings.
 */
package midlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsStore {
    private UserProfile profile;

    SettingsStore(final UserProfile profile) {
        this.profile = profile;
    }

    /**
     * If an RMS exception is thrown partway through, it is logged, fields read before the failure
     * keep their stored values, and the others keep the defaults set here.
     */
    final void loadSettings() {
        this.profile.userId = 0;
        this.profile.password = "";
        this.profile.server = "";
        this.profile.startStatus = 1;
        this.profile.lastStatus = 1;
        this.profile.description = "www.vendor.example";
        this.profile.pending = 0;
        this.profile.friendsOnly = false;
        this.profile.footerOn = true;
        this.profile.proxy = "";
        this.profile.appMsgUrl = "";
        this.profile.appMsgHost = "";
        this.profile.clientName = "";
        this.profile.footer = "www.vendor.example";
        this.profile.autoReconnect = true;
        RecordStore store = null;
        try {
            // The store is new only when its name is absent from the list, and a null list counts
            // as absent. This decides whether the default records are written.
            boolean isNew = true;
            final String[] stores;
            if ((stores = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < stores.length; ++i) {
                    if (stores[i].equals("GGSettings")) {
                        isNew = false;
                    }
                }
            }
            store = RecordStore.openRecordStore("GGSettings", true);
            // A new store gets records in this order. RMS numbers records from 1, so userId is 1,
            // description is 6, pending is 7 and messageAcks is 16.
            if (isNew) {
                byte[] record = AppSettingsStore.encodeInt(this.profile.userId);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.password);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.server);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeByte(this.profile.startStatus);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeByte(this.profile.lastStatus);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.description);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeByte(this.profile.pending);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeBoolean(0, this.profile.friendsOnly);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeBoolean(0, this.profile.footerOn);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.proxy);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.appMsgUrl);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.appMsgHost);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.clientName);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeString(this.profile.footer);
                store.addRecord(record, 0, record.length);
                record = AppSettingsStore.encodeBoolean(0, this.profile.autoReconnect);
                store.addRecord(record, 0, record.length);
                // messageAcks is given no default above, so a new store records whatever value the
                // profile already holds.
                record = AppSettingsStore.encodeBoolean(0, this.profile.messageAcks);
                store.addRecord(record, 0, record.length);
            }
            // A store with fewer than 16 records is filled with 8-byte padding records, so that
            // every getRecord call from 1 to 16 below finds a record. Padding is added after the
            // defaults, so a new store already has 16 records and gets none.
            for (byte[] padding = new byte[8]; store.getNumRecords() < 16; store.addRecord(padding, 0, padding.length)) {
            }
            // Each read uses the same record id that the write order above produces, so adding or
            // reordering a setting means changing both places.
            this.profile.userId = LittleEndianBytes.readInt(store.getRecord(1), 0);
            this.profile.password = StringCodec.readStringWithCharset(store.getRecord(2), 0, 0, null);
            this.profile.server = StringCodec.readStringWithCharset(store.getRecord(3), 0, 0, null);
            this.profile.startStatus = LittleEndianBytes.readByte(store.getRecord(4), 0);
            this.profile.lastStatus = LittleEndianBytes.readByte(store.getRecord(5), 0);
            this.profile.pending = LittleEndianBytes.readByte(store.getRecord(7), 0);
            // A pending value of 0 stays 0. Any other value goes up by one per load and is saved
            // at once, for example 5 becomes 6. If it rises past 100000 it restarts at 1.
            if (this.profile.pending != 0) {
                if (++this.profile.pending > 100000) {
                    this.profile.pending = 1;
                }
                final byte[] record;
                store.setRecord(7, record = AppSettingsStore.encodeByte(this.profile.pending), 0, record.length);
            }
            // Boolean settings are read from bit 0 of the first byte of their record, matching
            // encodeBoolean(0, ...) above.
            this.profile.friendsOnly = BitUtils.getBit(store.getRecord(8), 0, 0);
            this.profile.footerOn = BitUtils.getBit(store.getRecord(9), 0, 0);
            this.profile.proxy = StringCodec.readStringWithCharset(store.getRecord(10), 0, 0, null);
            this.profile.appMsgUrl = StringCodec.readStringWithCharset(store.getRecord(11), 0, 0, null);
            this.profile.appMsgHost = StringCodec.readStringWithCharset(store.getRecord(12), 0, 0, null);
            this.profile.clientName = StringCodec.readStringWithCharset(store.getRecord(13), 0, 0, null);
            this.profile.footer = StringCodec.readStringWithCharset(store.getRecord(14), 0, 0, null);
            // When settings are ready, record 6 is overwritten with record 14, so description
            // then reads as the footer value.
            if (AppController.instance.settings.isReady()) {
                final byte[] record;
                store.setRecord(6, record = AppSettingsStore.encodeString(this.profile.footer), 0, record.length);
            }
            this.profile.description = StringCodec.readStringWithCharset(store.getRecord(6), 0, 0, null);
            this.profile.autoReconnect = BitUtils.getBit(store.getRecord(15), 0, 0);
            this.profile.messageAcks = BitUtils.getBit(store.getRecord(16), 0, 0);
        } catch (RecordStoreFullException e) {
            AppController.instance.log(new StringBuffer("GGRMSExc:").append(e.toString()).toString());
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            AppController.instance.log(new StringBuffer("GGRMSExc:").append(e.toString()).toString());
            e.printStackTrace();
        } catch (RecordStoreException e) {
            AppController.instance.log(new StringBuffer("GGRMSExc:").append(e.toString()).toString());
            e.printStackTrace();
        } finally {
            try {
                // If opening failed, store is null. The resulting exception is caught here.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the store, creating it if needed, and replaces record recordId with the whole of data.
     * Ids follow the layout in loadSettings. An id the store does not hold makes setRecord throw,
     * and that exception is logged and swallowed like any other.
     */
    final void saveRecord(final int recordId, final byte[] data) {
        final int numBytes = data.length;
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore("GGSettings", true)).setRecord(recordId, data, 0, numBytes);
        } catch (Exception e) {
            AppController.instance.log(e.toString());
            e.printStackTrace();
        } finally {
            try {
                // If opening failed, store is null and the resulting exception is swallowed here.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
