/*
 * Stores chat messages in the "GGArchive" record store, and on construction replays them into the
 * contacts and the recent-chat list. Loaded records are kept sorted by time. addEntry appends a
 * record and trims the oldest once there are more than 30. Store errors are printed and swallowed,
 * and the store is closed after each use.
 */
package midlet;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MessageArchive
{

    private MainController owner;
    /**
     * MessageRecord objects in ascending time order, oldest at index 0.
     */
    private Vector entries;

    public MessageArchive()
    {
        owner = MainController.instance;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("GGArchive", true);
            RecordEnumeration iter = rs.enumerateRecords(null, null, false);
            Vector contacts = new Vector();
            entries = new Vector();
            do
            {
                if(!iter.hasNextElement()) {
                    break;
                }
                int id = iter.nextRecordId();
                byte data[] = rs.getRecord(id);
                // Layout: time as a long at 0, uin as an int at 8, incoming flag in bit 0 of byte
                // 12, text from byte 13.
                long time = LittleEndianBytes.readLong(data, 0);
                int uin = LittleEndianBytes.readInt(data, 8);
                boolean incoming = BitUtils.getBit(data, 12, 0);
                String message = StringCodec.readStringWithCharset(data, 13, 0, null);
                MessageRecord rec = new MessageRecord(time, uin, incoming, message, id);
                entries.insertElementAt(rec, indexFor(time));
            } while(true);
            // Contacts are moved to the front in message-time order, so the one with the newest
            // message is moved last.
            for(int i = 0; i < entries.size(); i++)
            {
                MessageRecord rec = (MessageRecord)entries.elementAt(i);
                ChatContact c = owner.contacts.findById(rec.uin);
                if(c == null) c = owner.contacts.create(rec.uin);
                if(!contacts.contains(c)) contacts.addElement(c);
                c.addMessage(rec.time, rec.incoming, rec.text);
                owner.ui.recentChats.moveToFront(c);
            }

            // One ended-chat notice per contact, after all its messages, since the contacts vector
            // holds no duplicates.
            for(int i = 0; i < contacts.size(); i++)
            {
                ChatContact c = (ChatContact)contacts.elementAt(i);
                c.showChatEnded();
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
     * Returns the first index with a later time, so equal times keep load order: with times 5, 9
     * and 9, time 9 gives 3.
     */
    private int indexFor(long time)
    {
        for(int i = 0; i < entries.size(); i++)
            if(time < ((MessageRecord)entries.elementAt(i)).time)
                return i;

        return entries.size();
    }

    public final void addEntry(long time, int uin, boolean incoming, String text)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("GGArchive", true);
            byte data[] = new byte[13 + text.length()];
            LittleEndianBytes.writeLong(data, 0, time);
            LittleEndianBytes.writeInt(data, 8, uin);
            BitUtils.setBit(data, 12, 0, incoming);
            StringCodec.writeStringWithCharset(data, 13, text, null);
            int id = rs.addRecord(data, 0, data.length);
            entries.addElement(new MessageRecord(time, uin, incoming, text, id));
            // One record is removed per call, taking the list from 31 back to 30.
            if(entries.size() > 30)
            {
                rs.deleteRecord(((MessageRecord)entries.elementAt(0)).recordId);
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
