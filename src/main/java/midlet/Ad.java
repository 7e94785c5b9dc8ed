/*
 * Keeps one advertisement's name, show and click counters, type and image in the MIDP record
 * stores "Ads" and "AdsImages". recordId and imageRecordId link an object to its records, and -1
 * means no record yet. Each change to the counters or the image ends in save, which rewrites the
 * whole fixed layout. getImage takes the image from the linked stored record, or from a bundled
 * resource under /ads/ when no record is linked.
 */
package midlet;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Ad {

    public String name;
    byte type = -1;
    String url;
    public int shownCount;
    public int clickCount;
    /**
     * Id in the "Ads" store. It stays -1 until the first save adds a record and keeps its id;
     * later saves overwrite that record.
     */
    int recordId = -1;
    /**
     * Id in the "AdsImages" store. While it is -1, getImage falls back to the bundled resource
     * named by url.
     */
    int imageRecordId = -1;

    Ad(String name, byte type, String url) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    Ad(String name, byte type, byte[] data, int ofs, int len) {
        this(name, type, null);
        // saveImage also calls save, so an ad built this way is written to both stores at once.
        saveImage(data, ofs, len);
    }

    /**
     * Reads the layout that save writes. For name "abc": name at bytes 0–3, shown count at 4–7,
     * click count at 8–11, type at 12, image record id at 13–16.
     */
    Ad(byte[] data, int ofs, int id) {
        this.recordId = id;
        int pos = 0;
        name = StringCodec.readStringWithCharset(data, pos, 0, null);
        pos += (name.length() + 1);
        shownCount = LittleEndianBytes.readInt(data, pos);
        pos += 4;
        clickCount = LittleEndianBytes.readInt(data, pos);
        pos += 4;
        try {
            type = LittleEndianBytes.readByte(data, pos);
            pos += 1;
            imageRecordId = LittleEndianBytes.readInt(data, pos);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // shorter record: type and image record id keep their defaults
        }
    }

    private byte[] loadImageBytes() {
        // Returns null when no image record is linked. Returns an empty array when the record
        // cannot be read, including when memory runs out.
        if (imageRecordId == -1) {
            return null;
        }

        byte[] data = null;
        RecordStore imgRS = null;

        try {
            imgRS = RecordStore.openRecordStore("AdsImages", true);
            data = imgRS.getRecord(imageRecordId);
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
        } finally {
            // Closing sits in its own try so a failure there, even when the store never opened,
            // does not escape.
            try {
                imgRS.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        if (data == null) {
            return new byte[0];
        } else {
            return data;
        }
    }


    final Image getImage() {
        try {
            if (imageRecordId != -1) {
                byte[] imageBytes;
                // An empty array from loadImageBytes makes createImage throw; the outer catch then
                // prints the trace and returns null.
                return Image.createImage(imageBytes = loadImageBytes(), 0, imageBytes.length);
            }
            try {
                // A resource that fails to load is dropped silently and ends in the final null.
                return Image.createImage("/ads/" + url);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    final void save() {
        RecordStore adsRS = null;
        try {
            adsRS = RecordStore.openRecordStore("Ads", true);
            // The size is name.length() + 1 for the name, plus 4 + 4 + 1 + 4 for the counters,
            // type and image id, so "abc" needs 17 bytes.
            byte[] data = new byte[14 + name.length()];
            int pos = 0;
            // write the name, then counters, type and image record id
            StringCodec.writeStringWithCharset(data, pos, name, null);
            pos += (name.length() + 1);
            LittleEndianBytes.writeInt(data, pos, shownCount);
            pos += 4;
            LittleEndianBytes.writeInt(data, pos, clickCount);
            pos += 4;
            LittleEndianBytes.writeByte(data, pos, type);
            pos += 1;
            LittleEndianBytes.writeInt(data, pos, imageRecordId);

            // The first save adds a record and keeps its id; later saves replace that record in
            // place.
            if (recordId == -1) {
                recordId = adsRS.addRecord(data, 0, data.length);
            } else {
                adsRS.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                adsRS.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    public final void incrementShown() {
        shownCount++;
        save();
    }

    public final void incrementClicks() {
        // A click also counts as a show, so each click raises both counters.
        shownCount++;
        clickCount++;
        save();
    }

    public final void saveImage(byte[] data, int ofs, int len) {
        RecordStore imgRS = null;
        try {
            imgRS = RecordStore.openRecordStore("AdsImages", true);

            if (imageRecordId == -1) {
                imageRecordId = imgRS.addRecord(data, ofs, len);
            } else {
                imgRS.setRecord(imageRecordId, data, ofs, len);
            }

            // save runs after the image is stored, so a newly assigned imageRecordId is written
            // into the ad record.
            save();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                imgRS.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }
}
