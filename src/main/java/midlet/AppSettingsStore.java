package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps the settings in the RMS store named by file, one value per record. A value's record ID is
 * its position in the write order used when the store is first created, counting from 1.
 * loadSettings reads by those fixed IDs, so new values may only be appended at the end.
 */
final public class AppSettingsStore
{

    AppSettingsStore(AppController appcontroller, AppSettings appsettings)
    {
        s = appsettings;
        c = appcontroller;
    }

    /**
     * Resets every field to its default, creates the store from those defaults if it is absent,
     * then overwrites the fields from the stored records. If a store error occurs partway, the
     * fields read before it keep their stored values and the rest keep their defaults.
     */
    final void loadSettings()
    {
        // The display name defaults to the device address as it stands now, before record 39 may
        // replace that address.
        s.displayName = new String(s.deviceAddress);
        s.birthDay = 1;
        s.birthMonth = 1;
        s.birthYear = 0;
        s.height = 0;
        s.goals = 1;
        s.eyeColor = 0;
        s.hairColor = 0;
        s.education = 0;
        s.options = 1;
        s.gender = 1;
        s.phoneNumber = 0L;
        s.description = "";
        s.city = "";
        s.adActionDisabled = false;
        s.interests = "";
        s.adActionBanners = true;
        s.imageVersion = 0;
        s.imageFormat = "";
        s.imageData = new byte[0];
        s.searchFilter.labels = new String[0];
        s.searchFilter.ageFrom = 0;
        s.popupFirstShowTime = 1;
        s.searchFilter.ageTo = 99;
        s.versionString = "";
        s.searchFilter.genders = 3;
        s.searchFilter.pending = true;
        s.searchFilter.ready = true;
        s.searchFilter.flags = 0;
        s.searchFilter.goals = 0;
        s.count = 0;
        s.phase = 9;
        s.personSound = true;
        s.messageSound = true;
        s.personVibrate = true;
        s.messageVibrate = true;
        s.trialEnd = System.currentTimeMillis();
        s.password = "";
        s.fontSize = 0;
        s.stripPolish = false;
        s.autoScan = true;
        s.clockVisible = false;
        s.startStatus = 0;
        s.btWarning = true;
        s.spare = true;
        s.bannerTime = 5;
        s.popupTime = 30;
        s.syncAtStart = true;
        s.consoleMenu = false;
        s.minimizeWarning = true;
        s.otoczenieOn = true;
        s.ggOn = true;
        s.szybkaRandkaOn = true;
        s.startMessage = "";
        RecordStore recordstore = null;
        try {
            // Existence is checked before opening because openRecordStore with create set to true
            // makes the store, and afterwards a new store could not be told from an old one.
            String stores[] = RecordStore.listRecordStores();
            boolean isEmpty=true;
            if(stores!=null){
                for(int n=0;n<stores.length;n++)
                {
                    if(stores[n].equals(file))isEmpty=false;
                }
            }
            recordstore = RecordStore.openRecordStore(file, true);
            if(isEmpty)//store did not exist, need to initialize
            {
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.birthDay),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.birthMonth),0,1);
                recordstore.addRecord(AppSettingsStore.encodeShort((short) s.birthYear),0,2);
                recordstore.addRecord(AppSettingsStore.encodeShort((short) s.height),0,2);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.goals),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.eyeColor),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.hairColor),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.education),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.options),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.gender),0,1);
                recordstore.addRecord(AppSettingsStore.encodeLong(s.phoneNumber),0,8);
                // A string is stored as one byte per character plus a terminating byte; the
                // encoding is built a second time only to get its length.
                recordstore.addRecord(AppSettingsStore.encodeString(s.displayName),0,AppSettingsStore.encodeString(s.displayName).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.description),0,AppSettingsStore.encodeString(s.description).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.city),0,AppSettingsStore.encodeString(s.city).length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.adActionDisabled),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(s.interests),0,AppSettingsStore.encodeString(s.interests).length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.adActionBanners),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.imageVersion),0,4);
                recordstore.addRecord(AppSettingsStore.encodeString(s.imageFormat),0,AppSettingsStore.encodeString(s.imageFormat).length);
                // An empty image makes a zero-length record, which getRecord returns as null; the
                // read of record 20 turns that back into an empty array.
                recordstore.addRecord(s.imageData,0,s.imageData.length);
                recordstore.addRecord(AppSettingsStore.encodeStrings(s.searchFilter.labels),0,AppSettingsStore.encodeStrings(s.searchFilter.labels).length);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.searchFilter.ageFrom),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.popupFirstShowTime),0,4);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.searchFilter.ageTo),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(s.versionString),0,AppSettingsStore.encodeString(s.versionString).length);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.searchFilter.genders),0,1);
                // Record 27 starts as fixed text and has no settings field; on load it is compared
                // with buildShortId to decide fullScreen.
                recordstore.addRecord(AppSettingsStore.encodeString("AdCode"),0,AppSettingsStore.encodeString("AdCode").length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.searchFilter.pending),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.searchFilter.ready),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.searchFilter.flags),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.count),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.phase),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.personSound),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.messageSound),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.personVibrate),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.messageVibrate),0,1);
                recordstore.addRecord(AppSettingsStore.encodeLong(s.trialEnd),0,8);
                // Storing the running app version here means a newly created store does not enter
                // the version-change branch below.
                recordstore.addRecord(AppSettingsStore.encodeString(c.appVersion),0,AppSettingsStore.encodeString(c.appVersion).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.deviceAddress),0,AppSettingsStore.encodeString(s.deviceAddress).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.password),0,	AppSettingsStore.encodeString(s.password).length);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.fontSize),0,4);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.stripPolish),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.autoScan),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.clockVisible),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.startStatus),0,1);
                // Record 46 has no settings field; it starts false and, when true on load, creates
                // the console screen.
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, false),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.searchFilter.goals),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.btWarning),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.spare),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.bannerTime),0,4);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.popupTime),0,4);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.syncAtStart),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.consoleMenu),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.minimizeWarning),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.otoczenieOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.ggOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.szybkaRandkaOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(s.startMessage),0,AppSettingsStore.encodeString(s.startMessage).length);
            }
            // pad older stores up to the current record count
            byte temp[]=new byte[8];
            // Padding records hold eight zero bytes, so a value added later reads whatever its
            // decoder makes of zeros rather than its default above. The limit 58 must equal the
            // highest record ID read below.
            while(recordstore.getNumRecords()<58){
                recordstore.addRecord(temp,0,8);
            }

            // Record IDs start at 1, matching the first addRecord above.
            s.birthDay = LittleEndianBytes.readByte(recordstore.getRecord(1),0);
            s.birthMonth = LittleEndianBytes.readByte(recordstore.getRecord(2),0);
            s.birthYear = (short) LittleEndianBytes.readShort(recordstore.getRecord(3),0);
            s.height = (short) LittleEndianBytes.readShort(recordstore.getRecord(4),0);
            s.goals = LittleEndianBytes.readByte(recordstore.getRecord(5),0);
            s.eyeColor = LittleEndianBytes.readByte(recordstore.getRecord(6),0);
            s.hairColor= LittleEndianBytes.readByte(recordstore.getRecord(7),0);
            s.education= LittleEndianBytes.readByte(recordstore.getRecord(8),0);
            s.options= LittleEndianBytes.readByte(recordstore.getRecord(9),0);
            s.gender= LittleEndianBytes.readByte(recordstore.getRecord(10),0);
            s.phoneNumber= LittleEndianBytes.readLong(recordstore.getRecord(11),0);
            s.displayName= StringCodec.readString(recordstore.getRecord(12),0);
            s.description= StringCodec.readString(recordstore.getRecord(13),0);
            s.city= StringCodec.readString(recordstore.getRecord(14),0);
            s.adActionDisabled= BitUtils.getBit(recordstore.getRecord(15),0,0);
            s.interests= StringCodec.readString(recordstore.getRecord(16),0);
            s.adActionBanners= BitUtils.getBit(recordstore.getRecord(17),0,0);
            s.imageVersion= LittleEndianBytes.readInt(recordstore.getRecord(18),0);
            s.imageFormat= StringCodec.readString(recordstore.getRecord(19),0);
            s.imageData= recordstore.getRecord(20);
            if(s.imageData == null){
                s.imageData = new byte[0];
            }
            s.searchFilter.labels= AppSettingsStore.decodeStrings(recordstore.getRecord(21));
            s.searchFilter.ageFrom= LittleEndianBytes.readByte(recordstore.getRecord(22),0);
            s.popupFirstShowTime= LittleEndianBytes.readInt(recordstore.getRecord(23),0);
            s.searchFilter.ageTo= LittleEndianBytes.readByte(recordstore.getRecord(24),0);
            s.versionString= StringCodec.readString(recordstore.getRecord(25),0);
            s.searchFilter.genders = LittleEndianBytes.readByte(recordstore.getRecord(26),0);
            String x= StringCodec.readString(recordstore.getRecord(27),0);
            s.searchFilter.pending= BitUtils.getBit(recordstore.getRecord(28),0,0);
            s.searchFilter.ready= BitUtils.getBit(recordstore.getRecord(29),0,0);
            s.searchFilter.flags= LittleEndianBytes.readByte(recordstore.getRecord(30),0);
            // goals lives in record 47, after the console flag, though it is read here next to
            // the other searchFilter values.
            s.searchFilter.goals= LittleEndianBytes.readByte(recordstore.getRecord(47),0);
            s.count= LittleEndianBytes.readByte(recordstore.getRecord(31),0);
            // A zero count stays zero. Any other count advances by one on every load and restarts
            // at 1 once it reaches zero or below, then the new value is written back.
            if(s.count!= 0)
            {
                s.count++;

                if(s.count<= 0)
                    s.count= 1;
                recordstore.setRecord(31,AppSettingsStore.encodeByte((byte) s.count),0,1);
            }
            s.phase= LittleEndianBytes.readByte(recordstore.getRecord(32),0);
            s.personSound= BitUtils.getBit(recordstore.getRecord(33),0,0);
            s.messageSound= BitUtils.getBit(recordstore.getRecord(34),0,0);
            s.personVibrate= BitUtils.getBit(recordstore.getRecord(35),0,0);
            s.messageVibrate= BitUtils.getBit(recordstore.getRecord(36),0,0);
            String s1= StringCodec.readString(recordstore.getRecord(38),0);
            // A stored version that differs from the running one sets ready, stamps record 37 with
            // the current time and stores the new version. Record 37 is read only after this, so
            // trialEnd sees the new stamp.
            if(!s1.equals(c.appVersion))
            {
                s.ready= true;
                recordstore.setRecord(37,AppSettingsStore.encodeLong(System.currentTimeMillis()),0,8);
                recordstore.setRecord(38,AppSettingsStore.encodeString(c.appVersion),0,AppSettingsStore.encodeString(c.appVersion).length);
            }
            s.trialEnd= LittleEndianBytes.readLong(recordstore.getRecord(37),0);
            String s2= StringCodec.readString(recordstore.getRecord(39),0);
            // An empty address or one starting with ':' is ignored, and deviceAddress keeps its
            // current value.
            if(s2.length()!= 0 && s2.charAt(0)!= ':')
                s.deviceAddress= s2;
            s.password= StringCodec.readString(recordstore.getRecord(40),0);
            s.fontSize= LittleEndianBytes.readInt(recordstore.getRecord(41),0);
            // Face 0 is the system face; style 0 is plain and 1 is bold. fontSize is passed
            // straight through as the MIDP size value.
            PostScreen.headerFont= Font.getFont(0, 0, s.fontSize);
            PostScreen.labelFont= Font.getFont(0, 1, s.fontSize);
            s.stripPolish= BitUtils.getBit(recordstore.getRecord(42),0,0);
            s.autoScan= BitUtils.getBit(recordstore.getRecord(43),0,0);
            s.clockVisible= BitUtils.getBit(recordstore.getRecord(44),0,0);
            s.startStatus= LittleEndianBytes.readByte(recordstore.getRecord(45),0);
            boolean flag= BitUtils.getBit(recordstore.getRecord(46),0,0);
            // Creates the console at most once, even if settings are loaded again.
            if(flag && c.console == null)
                c.console= new ConsoleScreen(c.display);
            s.btWarning= BitUtils.getBit(recordstore.getRecord(48),0,0);
            s.spare= BitUtils.getBit(recordstore.getRecord(49),0,0);
            s.bannerTime = LittleEndianBytes.readInt(recordstore.getRecord(50),0);
            s.popupTime= LittleEndianBytes.readInt(recordstore.getRecord(51),0);
            s.syncAtStart= BitUtils.getBit(recordstore.getRecord(52),0,0);
            s.consoleMenu= BitUtils.getBit(recordstore.getRecord(53),0,0);
            s.minimizeWarning= BitUtils.getBit(recordstore.getRecord(54),0,0);
            s.otoczenieOn= BitUtils.getBit(recordstore.getRecord(55),0,0);
            s.ggOn= BitUtils.getBit(recordstore.getRecord(56),0,0);
            s.szybkaRandkaOn= BitUtils.getBit(recordstore.getRecord(57),0,0);
            s.startMessage= StringCodec.readString(recordstore.getRecord(58),0);
            // All three off is treated as unusable and turns all three back on, so at least one is
            // always set after loading.
            if(!s.otoczenieOn && !s.ggOn && !s.szybkaRandkaOn)
            {
                s.otoczenieOn= true;
                s.ggOn= true;
                s.szybkaRandkaOn= true;
            }
            s.otoczenieActive= s.otoczenieOn;
            s.ggActive= s.ggOn;
            // x holds the text of record 27.
            if(x.equals(s.buildShortId()))
                s.fullScreen= true;
        }
        catch(RecordStoreFullException e)
        {
            c.log("RMSExc:" + e.toString());
            e.printStackTrace();
        }
        catch(RecordStoreNotFoundException e)
        {
            c.log("RMSExc:" + e.toString());
            e.printStackTrace();
        }
        catch(RecordStoreException e)
        {
            c.log("RMSExc:" + e.toString());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // If opening failed, recordstore is still null; the resulting exception is
                // swallowed here along with any close error.
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Overwrites one existing record, so i must be an ID from 1 to 58 as laid out by loadSettings.
     * Failures, including an unknown ID, are only printed.
     */
    final void saveRecord(int i, byte data[]) //RecordID, new bytes
    {
        int length = data.length;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(file, true);
            recordstore.setRecord(i, data, 0, length);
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

    public static byte[] encodeByte(byte value){
            byte bytes[] = new byte[1];
            LittleEndianBytes.writeByte(bytes,0,value);
            return bytes;        
    }

    public static byte[] encodeBoolean(int offset, boolean flag){
        byte bytes[] = new byte[1];
        BitUtils.setBit(bytes,0,0,flag);
        return bytes;        
    }

        public static byte[] encodeShort(short value){
        byte bytes[] = new byte[2];
        LittleEndianBytes.writeShort(bytes,0,value);
        return bytes;        
    }

    public static byte[] encodeInt(int offset){
        byte bytes[] = new byte[4];
        LittleEndianBytes.writeInt(bytes,0,offset);
        return bytes;
    }

    public static byte[] encodeLong(long value){
        byte bytes[] = new byte[8];
        LittleEndianBytes.writeLong(bytes,0,value);
        return bytes;        
    }

    public static byte[] encodeString(String s){
        // Sized at one byte per character plus a terminator, the same step encodeStrings and
        // decodeStrings advance by.
        byte bytes[] = new byte[s.length()+1];
        StringCodec.writeStringWithCharset(bytes,0,s,null);
        return bytes;        
    }

    private static byte[] encodeStrings(String strings[])
    {
        // The layout is one count byte, then each string followed by its terminator. For
        // {"ab","c"}: 2 + 1 + 2 + 1 = 6 bytes (count, a, b, end, c, end).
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
     * Reverses encodeStrings: reads the count byte, then each string, stepping over its length
     * plus the terminator.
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

    private AppSettings s;
    private AppController c;
    private static String file = "InspiroSettings";
}
