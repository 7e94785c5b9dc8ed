/*
 * Stores result messages in the "Archive" record store and, on construction, replays them into the
 * user list and recent chats. Each record holds a time, two strings, a direction flag, a priority
 * byte and the text. Loaded records are kept sorted by time. addEntry writes one record and drops
 * the oldest once more than 30 are held. Store errors are printed and swallowed, and the store is
 * closed after each use.
 */
package midlet;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResultArchive
{

    private AppController app;
    /**
     * ResultRecord objects in ascending time order, oldest first.
     */
    private Vector entries;

    public ResultArchive()
    {
        app = AppController.instance;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Archive", true);
            RecordEnumeration iter = rs.enumerateRecords(null, null, false);
            Vector profiles = new Vector();
            entries = new Vector();
            do
            {
                if(!iter.hasNextElement())
                    break;
                int id = iter.nextRecordId();
                byte data[] = rs.getRecord(id);
                long time = LittleEndianBytes.readLong(data, 0);
                int offset = 8;
                // Each string is followed by one separator byte, hence length + 1. With key "ab"
                // and name "xyz", the name starts at 11, the flag is at 15, the priority at 16 and
                // the text at 17.
                String key = StringCodec.readStringWithCharset(data, offset, 0, null);
                offset += key.length() + 1;
                String name = StringCodec.readStringWithCharset(data, offset, 0, null);
                offset += name.length() + 1;
                boolean incoming = BitUtils.getBit(data, offset, 0);
                offset++;
                byte priority = LittleEndianBytes.readByte(data, offset);
                offset++;
                String text = StringCodec.readStringWithCharset(data, offset, 0, null);
                ResultRecord rec = new ResultRecord(time, key, name, incoming, priority, text, id);
                entries.insertElementAt(rec, indexFor(time));
            } while(true);
            for(int i = 0; i < entries.size(); i++)
            {
                ResultRecord rec = (ResultRecord)entries.elementAt(i);
                // The false argument goes to getOrCreate for every replayed user; profiles
                // collects each user once.
                NearbyUser user = app.userList.getOrCreate(rec.key, rec.name, false);
                if(!profiles.contains(user)) profiles.addElement(user);
                // Messages are logged in time order, so each user's history stays chronological.
                user.logMessage(rec.time, rec.incoming, rec.text);
                app.recentChats.moveToFront(user);
            }

            for(int i = 0; i < profiles.size(); i++)
            {
                NearbyUser user = (NearbyUser)profiles.elementAt(i);
                user.showEndedNotice();
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try {
                rs.closeRecordStore();
            }
            catch(Exception e){}
        }
    }

    /**
     * Returns the first index with a strictly later time, so equal times keep their load order.
     */
    private int indexFor(long time)
    {
        for(int i = 0; i < entries.size(); i++)
            if(time < ((ResultRecord)entries.elementAt(i)).time)
                return i;

        return entries.size();
    }

    public final void addEntry(long time, String key, String name, boolean incoming, byte priority, String text)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Archive", true);
            byte data[] = new byte[20 + (key.length() + 1) + (name.length() + 1) + text.length()];
            LittleEndianBytes.writeLong(data, 0, time);
            int offset = 8;
            // Each writer returns the bytes it used, and offset advances by that, giving the field
            // order the constructor reads back.
            offset += StringCodec.writeStringWithCharset(data, offset, key, null);
            offset += StringCodec.writeStringWithCharset(data, offset, name, null);
            offset += BitUtils.setBit(data, offset, 0, incoming);
            offset += LittleEndianBytes.writeByte(data, offset, priority);
            StringCodec.writeStringWithCharset(data, offset, text, null);
            int id = rs.addRecord(data, 0, data.length);
            entries.addElement(new ResultRecord(time, key, name, incoming, priority, text, id));
            // Only the oldest entry is removed, both from the store and from the list.
            if(entries.size() > 30)
            {
                rs.deleteRecord(((ResultRecord)entries.elementAt(0)).recordId);
                entries.removeElementAt(0);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try {
                rs.closeRecordStore();
            }
            catch(Exception e){}
        }
    }
}
