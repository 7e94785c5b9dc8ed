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
        s.kind = 1;
        s.level = 1;
        s.width = 0;
        s.height = 0;
        s.flags = 1;
        s.style = 0;
        s.align = 0;
        s.pattern = 0;
        s.options = 1;
        s.status = 1;
        s.phoneNumber = 0L;
        s.subtitle = "";
        s.url = "";
        s.sticky = false;
        s.text = "";
        s.vibrateOnly = true;
        s.imageLength = 0;
        s.imageName = "";
        s.imageData = new byte[0];
        s.uiController.labels = new String[0];
        s.uiController.volume = 0;
        s.offset = 1;
        s.uiController.brightness = 99;
        s.versionString = "";
        s.uiController.speed = 3;
        s.uiController.pending = true;
        s.uiController.ready = true;
        s.uiController.flags = 0;
        s.uiController.notifyFlags = 0;
        s.count = 0;
        s.phase = 9;
        s.autoRun = true;
        s.silent = true;
        s.alarmOn = true;
        s.ledOn = true;
        s.trialEnd = System.currentTimeMillis();
        s.tag = "";
        s.fontSize = 0;
        s.online = false;
        s.muted = true;
        s.hidden = false;
        s.priority = 0;
        s.pending = true;
        s.spare = true;
        s.lastPage = 5;
        s.pageTotal = 30;
        s.dirty = true;
        s.expanded = false;
        s.queued = true;
        s.notifyEnabled = true;
        s.keepLight = true;
        s.mirrored = true;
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
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.kind),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.level),0,1);
                recordstore.addRecord(AppSettingsStore.encodeShort((short) s.width),0,2);
                recordstore.addRecord(AppSettingsStore.encodeShort((short) s.height),0,2);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.flags),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.style),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.align),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.pattern),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.options),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.status),0,1);
                recordstore.addRecord(AppSettingsStore.encodeLong(s.phoneNumber),0,8);
                // A string is stored as one byte per character plus a terminating byte; the
                // encoding is built a second time only to get its length.
                recordstore.addRecord(AppSettingsStore.encodeString(s.displayName),0,AppSettingsStore.encodeString(s.displayName).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.subtitle),0,AppSettingsStore.encodeString(s.subtitle).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.url),0,AppSettingsStore.encodeString(s.url).length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.sticky),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(s.text),0,AppSettingsStore.encodeString(s.text).length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.vibrateOnly),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.imageLength),0,4);
                recordstore.addRecord(AppSettingsStore.encodeString(s.imageName),0,AppSettingsStore.encodeString(s.imageName).length);
                // An empty image makes a zero-length record, which getRecord returns as null; the
                // read of record 20 turns that back into an empty array.
                recordstore.addRecord(s.imageData,0,s.imageData.length);
                recordstore.addRecord(AppSettingsStore.encodeStrings(s.uiController.labels),0,AppSettingsStore.encodeStrings(s.uiController.labels).length);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.uiController.volume),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.offset),0,4);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.uiController.brightness),0,1);
                recordstore.addRecord(AppSettingsStore.encodeString(s.versionString),0,AppSettingsStore.encodeString(s.versionString).length);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.uiController.speed),0,1);
                // Record 27 starts as fixed text and has no settings field; on load it is compared
                // with buildShortId to decide fullScreen.
                recordstore.addRecord(AppSettingsStore.encodeString("AdCode"),0,AppSettingsStore.encodeString("AdCode").length);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.uiController.pending),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.uiController.ready),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.uiController.flags),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.count),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.phase),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.autoRun),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.silent),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.alarmOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.ledOn),0,1);
                recordstore.addRecord(AppSettingsStore.encodeLong(s.trialEnd),0,8);
                // Storing the running app version here means a newly created store does not enter
                // the version-change branch below.
                recordstore.addRecord(AppSettingsStore.encodeString(c.appVersion),0,AppSettingsStore.encodeString(c.appVersion).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.deviceAddress),0,AppSettingsStore.encodeString(s.deviceAddress).length);
                recordstore.addRecord(AppSettingsStore.encodeString(s.tag),0,	AppSettingsStore.encodeString(s.tag).length);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.fontSize),0,4);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.online),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.muted),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.hidden),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.priority),0,1);
                // Record 46 has no settings field; it starts false and, when true on load, creates
                // the console screen.
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, false),0,1);
                recordstore.addRecord(AppSettingsStore.encodeByte((byte) s.uiController.notifyFlags),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.pending),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.spare),0,1);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.lastPage),0,4);
                recordstore.addRecord(AppSettingsStore.encodeInt(s.pageTotal),0,4);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.dirty),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.expanded),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.queued),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.notifyEnabled),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.keepLight),0,1);
                recordstore.addRecord(AppSettingsStore.encodeBoolean(0, s.mirrored),0,1);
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
            s.kind = LittleEndianBytes.readByte(recordstore.getRecord(1),0);
            s.level = LittleEndianBytes.readByte(recordstore.getRecord(2),0);
            s.width = (short) LittleEndianBytes.readShort(recordstore.getRecord(3),0);
            s.height = (short) LittleEndianBytes.readShort(recordstore.getRecord(4),0);
            s.flags = LittleEndianBytes.readByte(recordstore.getRecord(5),0);
            s.style = LittleEndianBytes.readByte(recordstore.getRecord(6),0);
            s.align= LittleEndianBytes.readByte(recordstore.getRecord(7),0);
            s.pattern= LittleEndianBytes.readByte(recordstore.getRecord(8),0);
            s.options= LittleEndianBytes.readByte(recordstore.getRecord(9),0);
            s.status= LittleEndianBytes.readByte(recordstore.getRecord(10),0);
            s.phoneNumber= LittleEndianBytes.readLong(recordstore.getRecord(11),0);
            s.displayName= StringCodec.readString(recordstore.getRecord(12),0);
            s.subtitle= StringCodec.readString(recordstore.getRecord(13),0);
            s.url= StringCodec.readString(recordstore.getRecord(14),0);
            s.sticky= BitUtils.getBit(recordstore.getRecord(15),0,0);
            s.text= StringCodec.readString(recordstore.getRecord(16),0);
            s.vibrateOnly= BitUtils.getBit(recordstore.getRecord(17),0,0);
            s.imageLength= LittleEndianBytes.readInt(recordstore.getRecord(18),0);
            s.imageName= StringCodec.readString(recordstore.getRecord(19),0);
            s.imageData= recordstore.getRecord(20);
            if(s.imageData == null){
                s.imageData = new byte[0];
            }
            s.uiController.labels= AppSettingsStore.decodeStrings(recordstore.getRecord(21));
            s.uiController.volume= LittleEndianBytes.readByte(recordstore.getRecord(22),0);
            s.offset= LittleEndianBytes.readInt(recordstore.getRecord(23),0);
            s.uiController.brightness= LittleEndianBytes.readByte(recordstore.getRecord(24),0);
            s.versionString= StringCodec.readString(recordstore.getRecord(25),0);
            s.uiController.speed = LittleEndianBytes.readByte(recordstore.getRecord(26),0);
            String x= StringCodec.readString(recordstore.getRecord(27),0);
            s.uiController.pending= BitUtils.getBit(recordstore.getRecord(28),0,0);
            s.uiController.ready= BitUtils.getBit(recordstore.getRecord(29),0,0);
            s.uiController.flags= LittleEndianBytes.readByte(recordstore.getRecord(30),0);
            // fontStyle lives in record 47, after the console flag, though it is read here next to
            // the other uiController values.
            s.uiController.notifyFlags= LittleEndianBytes.readByte(recordstore.getRecord(47),0);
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
            s.autoRun= BitUtils.getBit(recordstore.getRecord(33),0,0);
            s.silent= BitUtils.getBit(recordstore.getRecord(34),0,0);
            s.alarmOn= BitUtils.getBit(recordstore.getRecord(35),0,0);
            s.ledOn= BitUtils.getBit(recordstore.getRecord(36),0,0);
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
            s.tag= StringCodec.readString(recordstore.getRecord(40),0);
            s.fontSize= LittleEndianBytes.readInt(recordstore.getRecord(41),0);
            // Face 0 is the system face; style 0 is plain and 1 is bold. fontSize is passed
            // straight through as the MIDP size value.
            PostScreen.headerFont= Font.getFont(0, 0, s.fontSize);
            PostScreen.labelFont= Font.getFont(0, 1, s.fontSize);
            s.online= BitUtils.getBit(recordstore.getRecord(42),0,0);
            s.muted= BitUtils.getBit(recordstore.getRecord(43),0,0);
            s.hidden= BitUtils.getBit(recordstore.getRecord(44),0,0);
            s.priority= LittleEndianBytes.readByte(recordstore.getRecord(45),0);
            boolean flag= BitUtils.getBit(recordstore.getRecord(46),0,0);
            // Creates the console at most once, even if settings are loaded again.
            if(flag && c.console == null)
                c.console= new ConsoleScreen(c.display);
            s.pending= BitUtils.getBit(recordstore.getRecord(48),0,0);
            s.spare= BitUtils.getBit(recordstore.getRecord(49),0,0);
            s.lastPage = LittleEndianBytes.readInt(recordstore.getRecord(50),0);
            s.pageTotal= LittleEndianBytes.readInt(recordstore.getRecord(51),0);
            s.dirty= BitUtils.getBit(recordstore.getRecord(52),0,0);
            s.expanded= BitUtils.getBit(recordstore.getRecord(53),0,0);
            s.queued= BitUtils.getBit(recordstore.getRecord(54),0,0);
            s.notifyEnabled= BitUtils.getBit(recordstore.getRecord(55),0,0);
            s.keepLight= BitUtils.getBit(recordstore.getRecord(56),0,0);
            s.mirrored= BitUtils.getBit(recordstore.getRecord(57),0,0);
            s.startMessage= StringCodec.readString(recordstore.getRecord(58),0);
            // All three off is treated as unusable and turns all three back on, so at least one is
            // always set after loading.
            if(!s.notifyEnabled && !s.keepLight && !s.mirrored)
            {
                s.notifyEnabled= true;
                s.keepLight= true;
                s.mirrored= true;
            }
            s.active= s.notifyEnabled;
            s.locked= s.keepLight;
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
