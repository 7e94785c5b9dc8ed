package midlet;

import java.util.Vector;

/**
 * The status records of one packet, read one after another up to the end of the data.
 */
final class ItemList {
    RecordEntry[] items;

    ItemList(byte[] data, int offset) {
        Vector list = new Vector();
        while (offset < data.length) {
            RecordEntry entry = new RecordEntry(data, offset);
            offset += entry.size;
            list.addElement(entry);
        }
        this.items = new RecordEntry[list.size()];
        list.copyInto(this.items);
    }
}
