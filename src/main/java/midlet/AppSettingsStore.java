/*
 * Loads the application settings into a shared AppSettings object and writes single values back.
 * loadSettings first assigns a default to every field and then opens the record store. For a new
 * store it saves those defaults as records, pads any shorter store to 58 records, and reads every
 * record back over the defaults. While reading it also rewrites the counter and version records,
 * sets the PostScreen fonts and may create the console screen on app. saveRecord later overwrites
 * one record, the static encoders produce the byte forms both paths use, and decodeStrings undoes
 * encodeStrings.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps the settings in the RMS store named by storeName, one value per record. A value's record
 * ID is its position in the write order used when the store is first created, counting from 1.
 * loadSettings reads by those fixed IDs, so new values may only be appended at the end.
 */
final public class AppSettingsStore
{

    /**
     * Keeps references to both objects; loadSettings fills settings in place and reads
     * app.appVersion, app.display and app.console.
     */
    AppSettingsStore(AppController app, AppSettings settings)
    {
        this.settings = settings;
        this.app = app;
    }

    final void loadSettings()
    {
        // The default name is a new String built from deviceAddress, so deviceAddress must be set
        // before this call; a null address throws a NullPointerException before the store is
        // opened.
        settings.displayName = new String(settings.deviceAddress);
        settings.birthDay = 1;
        settings.birthMonth = 1;
        settings.birthYear = 0;
        settings.height = 0;
        settings.goals = 1;
        settings.eyeColor = 0;
        settings.hairColor = 0;
        settings.education = 0;
        settings.options = 1;
        settings.gender = 1;
        settings.phoneNumber = 0L;
        settings.description = "";
        settings.city = "";
        settings.adActionDisabled = false;
        settings.interests = "";
        settings.adActionBanners = true;
        settings.imageVersion = 0;
        settings.imageFormat = "";
        settings.imageData = new byte[0];
        settings.searchFilter.labels = new String[0];
        settings.searchFilter.ageFrom = 0;
        settings.popupFirstShowTime = 1;
        settings.searchFilter.ageTo = 99;
        settings.versionString = "";
        settings.searchFilter.genders = 3;
        settings.searchFilter.pending = true;
        settings.searchFilter.ready = true;
        settings.searchFilter.flags = 0;
        settings.searchFilter.goals = 0;
        settings.count = 0;
        settings.phase = 9;
        settings.personSound = true;
        settings.messageSound = true;
        settings.personVibrate = true;
        settings.messageVibrate = true;
        // The trial default is the current time, and it is the value a new store saves in record
        // 37.
        settings.trialEnd = System.currentTimeMillis();
        settings.password = "";
        settings.fontSize = 0;
        settings.stripPolish = false;
        settings.autoScan = true;
        settings.clockVisible = false;
        settings.startStatus = 0;
        settings.btWarning = true;
        settings.attributeRequest = true;
        settings.bannerTime = 5;
        settings.popupTime = 30;
        settings.syncAtStart = true;
        settings.consoleMenu = false;
        settings.minimizeWarning = true;
        settings.otoczenieOn = true;
        settings.ggOn = true;
        settings.szybkaRandkaOn = true;
        settings.startMessage = "";
        // Stays null if openRecordStore fails; the empty catch in the finally block then absorbs
        // the NullPointerException from closing it.
        RecordStore recordstore = null;
        try {
            // Existence is checked before opening because openRecordStore with create set to true
            // would make the store and hide whether it was new; listRecordStores returns null when
            // the MIDlet owns no stores.
            String stores[] = RecordStore.listRecordStores();
            boolean isNew=true;
            if(stores!=null){
                for(int n=0;n<stores.length;n++)
                {
                    if(stores[n].equals(storeName))isNew=false;
                }
            }
            recordstore = RecordStore.openRecordStore(storeName, true);
            // Each addRecord takes the next ID, so these 58 calls define IDs 1 to 58; reordering
            // them or inserting one in between shifts every later ID read below.
            if(isNew)//store did not exist, need to initialize
            {
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.birthDay),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.birthMonth),0,1);
                recordstore.addRecord(AppSettingsStore.encodeShort(settings.birthYear),0,2);
                recordstore.addRecord(AppSettingsStore.encodeShort(settings.height),0,2);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.goals),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.eyeColor),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.hairColor),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.education),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.options),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.gender),0,1);
                recordstore.addRecord(AppSettingsStore.encodeLong(settings.phoneNumber),0,8);
                // encodeString runs twice, once for the bytes and once for the length; both calls
                // give the same array size.
                recordstore.addRecord(AppSettingsStore.encodeString(settings.displayName),0,AppSettingsStore.encodeString(settings.displayName).length);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.description),0,AppSettingsStore.encodeString(settings.description).length);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.city),0,AppSettingsStore.encodeString(settings.city).length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.adActionDisabled),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.interests),0,AppSettingsStore.encodeString(settings.interests).length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.adActionBanners),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(settings.imageVersion),0,4);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.imageFormat),0,AppSettingsStore.encodeString(settings.imageFormat).length);
                // imageData is stored raw with no length prefix, so the record's size is the image
                // size.
                recordstore.addRecord(settings.imageData,0,settings.imageData.length);
                // An empty label array encodes to a single count byte of zero.
                recordstore.addRecord(AppSettingsStore.encodeStrings(settings.searchFilter.labels),0,AppSettingsStore.encodeStrings(settings.searchFilter.labels).length);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.searchFilter.ageFrom),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(settings.popupFirstShowTime),0,4);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.searchFilter.ageTo),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.versionString),0,AppSettingsStore.encodeString(settings.versionString).length);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.searchFilter.genders),0,1);
                // Record 27 holds the literal "AdCode" rather than a settings field; it is read
                // into x and compared with settings.buildShortId() at the end.
                recordstore.addRecord(AppSettingsStore.encodeString("AdCode"),0,AppSettingsStore.encodeString("AdCode").length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.searchFilter.pending),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.searchFilter.ready),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.searchFilter.flags),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.count),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.phase),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.personSound),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.messageSound),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.personVibrate),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.messageVibrate),0,1);
                // Record 37 holds trialEnd and record 38 the app version; the version check below
                // rewrites both together.
                recordstore.addRecord(AppSettingsStore.encodeLong(settings.trialEnd),0,8);
                recordstore.addRecord(AppSettingsStore.encodeString(app.appVersion),0,AppSettingsStore.encodeString(app.appVersion).length);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.deviceAddress),0,AppSettingsStore.encodeString(settings.deviceAddress).length);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.password),0,	AppSettingsStore.encodeString(settings.password).length);
                recordstore.addRecord(AppSettingsStore.encodeInt(settings.fontSize),0,4);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.stripPolish),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.autoScan),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.clockVisible),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.startStatus),0,1);
                // Record 46 starts as false and is read back as consoleOn, not into a settings
                // field.
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, false),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte(settings.searchFilter.goals),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.btWarning),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.attributeRequest),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(settings.bannerTime),0,4);
                recordstore.addRecord(AppSettingsStore.encodeInt(settings.popupTime),0,4);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.syncAtStart),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.consoleMenu),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.minimizeWarning),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.otoczenieOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.ggOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, settings.szybkaRandkaOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(settings.startMessage),0,AppSettingsStore.encodeString(settings.startMessage).length);
            }
            // pad older stores up to the current record count
            byte padding[]=new byte[8];
            // Padding records hold eight zero bytes, so a value added later reads whatever its
            // decoder makes of zeros rather than its default above. The limit 58 must equal the
            // highest record ID read below.
            while(recordstore.getNumRecords()<58){
                recordstore.addRecord(padding,0,8);
            }

            // From here both paths are the same: a fresh store reads back the defaults just
            // written, an older one its saved values, and a padded one the zero-filled records.
            settings.birthDay = LittleEndianBytes.readByte(recordstore.getRecord(1),0);
            settings.birthMonth = LittleEndianBytes.readByte(recordstore.getRecord(2),0);
            // Year and height are two-byte shorts; a zero-filled padding record reads them as 0.
            settings.birthYear = LittleEndianBytes.readShort(recordstore.getRecord(3),0);
            settings.height = LittleEndianBytes.readShort(recordstore.getRecord(4),0);
            settings.goals = LittleEndianBytes.readByte(recordstore.getRecord(5),0);
            settings.eyeColor = LittleEndianBytes.readByte(recordstore.getRecord(6),0);
            settings.hairColor= LittleEndianBytes.readByte(recordstore.getRecord(7),0);
            settings.education= LittleEndianBytes.readByte(recordstore.getRecord(8),0);
            settings.options= LittleEndianBytes.readByte(recordstore.getRecord(9),0);
            settings.gender= LittleEndianBytes.readByte(recordstore.getRecord(10),0);
            settings.phoneNumber= LittleEndianBytes.readLong(recordstore.getRecord(11),0);
            settings.displayName= StringCodec.readString(recordstore.getRecord(12),0);
            settings.description= StringCodec.readString(recordstore.getRecord(13),0);
            settings.city= StringCodec.readString(recordstore.getRecord(14),0);
            // Boolean records are read from bit 0 of their single byte, the bit encodeBoolean
            // sets.
            settings.adActionDisabled= BitUtils.getBit(recordstore.getRecord(15),0,0);
            settings.interests= StringCodec.readString(recordstore.getRecord(16),0);
            settings.adActionBanners= BitUtils.getBit(recordstore.getRecord(17),0,0);
            settings.imageVersion= LittleEndianBytes.readInt(recordstore.getRecord(18),0);
            settings.imageFormat= StringCodec.readString(recordstore.getRecord(19),0);
            // getRecord returns null for a zero-length record, which is what the default empty
            // image leaves, so null is replaced by an empty array.
            settings.imageData= recordstore.getRecord(20);
            if(settings.imageData == null){
                settings.imageData = new byte[0];
            }
            // A padded record of eight zeros decodes as a count of zero, giving an empty array.
            settings.searchFilter.labels= AppSettingsStore.decodeStrings(recordstore.getRecord(21));
            settings.searchFilter.ageFrom= LittleEndianBytes.readByte(recordstore.getRecord(22),0);
            settings.popupFirstShowTime= LittleEndianBytes.readInt(recordstore.getRecord(23),0);
            settings.searchFilter.ageTo= LittleEndianBytes.readByte(recordstore.getRecord(24),0);
            settings.versionString= StringCodec.readString(recordstore.getRecord(25),0);
            settings.searchFilter.genders = LittleEndianBytes.readByte(recordstore.getRecord(26),0);
            // x is used only in the check at the end of the try block.
            String x= StringCodec.readString(recordstore.getRecord(27),0);
            settings.searchFilter.pending= BitUtils.getBit(recordstore.getRecord(28),0,0);
            settings.searchFilter.ready= BitUtils.getBit(recordstore.getRecord(29),0,0);
            settings.searchFilter.flags= LittleEndianBytes.readByte(recordstore.getRecord(30),0);
            // goals lives in record 47, after the console flag, though it is read here next to
            // the other searchFilter values.
            settings.searchFilter.goals= LittleEndianBytes.readByte(recordstore.getRecord(47),0);
            // count lives in record 31: zero is left as is, and any other value is incremented and
            // saved on every load. The increment is on a byte, so 127 becomes -128, which the
            // check resets to 1 so the count never goes negative or reaches 0.
            settings.count= LittleEndianBytes.readByte(recordstore.getRecord(31),0);
            if(settings.count!= 0)
            {
                settings.count++;

                if(settings.count<= 0)
                    settings.count= 1;
                recordstore.setRecord(31,AppSettingsStore.encodeByte(settings.count),0,1);
            }
            settings.phase= LittleEndianBytes.readByte(recordstore.getRecord(32),0);
            settings.personSound= BitUtils.getBit(recordstore.getRecord(33),0,0);
            settings.messageSound= BitUtils.getBit(recordstore.getRecord(34),0,0);
            settings.personVibrate= BitUtils.getBit(recordstore.getRecord(35),0,0);
            settings.messageVibrate= BitUtils.getBit(recordstore.getRecord(36),0,0);
            // Record 38 holds the version that last ran. When it differs from app.appVersion,
            // ready is set, record 37 is overwritten with the current time and the new version is
            // saved, so trialEnd, read after this block, picks up the reset value. A fresh store
            // already holds the current version here, so no reset happens on a first run.
            String s1= StringCodec.readString(recordstore.getRecord(38),0);
            if(!s1.equals(app.appVersion))
            {
                settings.ready= true;
                recordstore.setRecord(37,AppSettingsStore.encodeLong(System.currentTimeMillis()),0,8);
                recordstore.setRecord(38,AppSettingsStore.encodeString(app.appVersion),0,AppSettingsStore.encodeString(app.appVersion).length);
            }
            settings.trialEnd= LittleEndianBytes.readLong(recordstore.getRecord(37),0);
            // The saved address replaces deviceAddress only when it is non-empty and does not
            // start with ':'; otherwise the address from this run is kept.
            String storedAddress= StringCodec.readString(recordstore.getRecord(39),0);
            if(storedAddress.length()!= 0 && storedAddress.charAt(0)!= ':')
                settings.deviceAddress= storedAddress;
            settings.password= StringCodec.readString(recordstore.getRecord(40),0);
            settings.fontSize= LittleEndianBytes.readInt(recordstore.getRecord(41),0);
            // fontSize is passed straight through as the MIDP size value.
            PostScreen.headerFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, settings.fontSize);
            // Both fonts share fontSize, so the default 0 gives Font.SIZE_MEDIUM for each.
            PostScreen.labelFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, settings.fontSize);
            settings.stripPolish= BitUtils.getBit(recordstore.getRecord(42),0,0);
            settings.autoScan= BitUtils.getBit(recordstore.getRecord(43),0,0);
            settings.clockVisible= BitUtils.getBit(recordstore.getRecord(44),0,0);
            settings.startStatus= LittleEndianBytes.readByte(recordstore.getRecord(45),0);
            // A set console flag creates a ConsoleScreen only when none exists yet, so loading
            // twice does not replace it; a false flag leaves an existing console in place.
            boolean consoleOn= BitUtils.getBit(recordstore.getRecord(46),0,0);
            if(consoleOn && app.console == null)
                app.console= new ConsoleScreen(app.display);
            settings.btWarning= BitUtils.getBit(recordstore.getRecord(48),0,0);
            settings.attributeRequest= BitUtils.getBit(recordstore.getRecord(49),0,0);
            settings.bannerTime = LittleEndianBytes.readInt(recordstore.getRecord(50),0);
            settings.popupTime= LittleEndianBytes.readInt(recordstore.getRecord(51),0);
            settings.syncAtStart= BitUtils.getBit(recordstore.getRecord(52),0,0);
            settings.consoleMenu= BitUtils.getBit(recordstore.getRecord(53),0,0);
            settings.minimizeWarning= BitUtils.getBit(recordstore.getRecord(54),0,0);
            settings.otoczenieOn= BitUtils.getBit(recordstore.getRecord(55),0,0);
            settings.ggOn= BitUtils.getBit(recordstore.getRecord(56),0,0);
            settings.szybkaRandkaOn= BitUtils.getBit(recordstore.getRecord(57),0,0);
            settings.startMessage= StringCodec.readString(recordstore.getRecord(58),0);
            // A state with all three switched off is not kept: all are switched back on, so at
            // least one stays enabled after loading.
            if(!settings.otoczenieOn && !settings.ggOn && !settings.szybkaRandkaOn)
            {
                settings.otoczenieOn= true;
                settings.ggOn= true;
                settings.szybkaRandkaOn= true;
            }
            // Only otoczenie and gg get an Active copy here; no copy is set for szybkaRandkaOn.
            settings.otoczenieActive= settings.otoczenieOn;
            settings.ggActive= settings.ggOn;
            // fullScreen is set to true when record 27 matches buildShortId(); a mismatch leaves
            // it as it was.
            if(x.equals(settings.buildShortId()))
                settings.fullScreen= true;
        }
        catch(RecordStoreFullException e)
        {
            // Any store failure ends loading early: fields read before the failure keep their
            // stored values, and the rest keep the defaults assigned above.
            app.log("RMSExc:" + e.toString());
            e.printStackTrace();
        }
        catch(RecordStoreNotFoundException e)
        {
            app.log("RMSExc:" + e.toString());
            e.printStackTrace();
        }
        catch(RecordStoreException e)
        {
            app.log("RMSExc:" + e.toString());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closing runs on every path, so the store is not left open between loads.
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Overwrites one existing record, so recordId must be an ID from 1 to 58 as laid out by
     * loadSettings. Failures, including an unknown ID, are only printed.
     */
    final void saveRecord(int recordId, byte data[])
    {
        // data.length is taken before opening, so a null array throws before the store is touched,
        // and this method does not catch it.
        int length = data.length;
        RecordStore recordstore = null;
        try {
            // create is true, so when the store is missing an empty one is made and setRecord
            // fails with an invalid-ID exception, which the RecordStoreException clause catches.
            recordstore = RecordStore.openRecordStore(storeName, true);
            recordstore.setRecord(recordId, data, 0, length);
        }
        catch(RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Single-byte form, read back with LittleEndianBytes.readByte at offset 0.
     */
    public static byte[] encodeByte(byte value){
            byte bytes[] = new byte[1];
            LittleEndianBytes.writeByte(bytes,0,value);
            return bytes;        
    }

    /**
     * Stores the value in bit 0 of the one byte, matching BitUtils.getBit(record, 0, 0) in
     * loadSettings.
     */
    public static byte[] encodeBoolean(int offset, boolean value){
        byte bytes[] = new byte[1];
        BitUtils.setBit(bytes,0,0,value);
        return bytes;        
    }

        /**
         * Each fixed-width encoder sizes its array to the type's width (1, 2, 4 or 8 bytes), the
         * length loadSettings passes to addRecord.
         */
        public static byte[] encodeShort(short value){
        byte bytes[] = new byte[2];
        LittleEndianBytes.writeShort(bytes,0,value);
        return bytes;        
    }

    public static byte[] encodeInt(int value){
        byte bytes[] = new byte[4];
        LittleEndianBytes.writeInt(bytes,0,value);
        return bytes;
    }

    public static byte[] encodeLong(long value){
        byte bytes[] = new byte[8];
        LittleEndianBytes.writeLong(bytes,0,value);
        return bytes;        
    }

    /**
     * The array holds one byte per character plus one, and decodeStrings steps over each string by
     * its length plus one, so a string encoded here takes text.length() + 1 bytes, for example 4
     * for "abc".
     */
    public static byte[] encodeString(String text){
        byte bytes[] = new byte[text.length()+1];
        StringCodec.writeStringWithCharset(bytes,0,text,null);
        return bytes;        
    }

    /**
     * Layout: a count byte, then each string in the same one-byte-per-character-plus-one form as
     * encodeString. For {"ab", "c"} the length is 1 + (2 + 1) + (1 + 1) = 6, with the count 2 at
     * byte 0, "ab" at bytes 1 to 3 and "c" at bytes 4 to 5.
     */
    private static byte[] encodeStrings(String strings[])
    {
        int len=strings.length+1;
        for(int t=0;t<strings.length;t++){
            len+=strings[t].length();
        }
        byte bytes[]=new byte[len];
        LittleEndianBytes.writeByte(bytes,0,strings.length);
        int i = 1;
        for(int j = 0; j < strings.length; j++)
        {
            StringCodec.writeStringWithCharset(bytes,i,strings[j],null);
            i += strings[j].length() + 1;
        }

        return bytes;
    }

    /**
     * Reverses encodeStrings by reading the count from byte 0, then reading each string at i and
     * advancing i by its length plus one; for the six bytes above it returns {"ab", "c"}.
     */
    private static String[] decodeStrings(byte bytes[])
    {
        int i = 0;
        int j = LittleEndianBytes.readByte(bytes,i++);
        String strings[] = new String[j];
        int k = 0;
        for(int l = j; k < l; k++)
        {
            strings[k] = StringCodec.readStringWithCharset(bytes, i,0,null);
            i += strings[k].length() + 1;
        }

        return strings;
    }

    private AppSettings settings;
    private AppController app;
    /**
     * Shared by loadSettings and saveRecord, so both open the same store.
     */
    private static String storeName = "InspiroSettings";
}
