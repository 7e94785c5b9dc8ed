/*
 * Keeps the in-memory list of Ad objects, filled at construction first from the "Ads" record store
 * and then from the bundled /ads/ads.cfg resource, whose entries update ads of the same name or
 * add new ones. Callers read ads by index or as an array, store images through putAd, delete an
 * ad's image record with removeImage and clear counters with resetAds. Ads are only ever added to
 * the list, never removed from it.
 */
package midlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class AdStore {

    public AdStore() {
        ads = new Vector();
        // Records load before the config so that a config entry carrying a stored ad's name
        // updates that ad instead of adding a duplicate.
        loadRecords();
        loadConfig();
    }

    private void loadRecords() {
        RecordStore rs = null;
        try {
            // The store is not created here: if it is missing, the exception is ignored and the
            // list stays empty, and with rs still null the close in finally fails into its own
            // catch.
            rs = RecordStore.openRecordStore("Ads", false);
            for (RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();) {
                int recid = re.nextRecordId();
                byte adBuf[] = rs.getRecord(recid);
                Ad ad = new Ad(adBuf, 0, recid);
                ads.addElement(ad);
            }
        } catch (RecordStoreFullException _ex) {
        } catch (RecordStoreNotFoundException _ex) {
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    private void loadConfig() {
        // The resource is a run of ';'-terminated fields read in triples name;type;url; so
        // "x;1;u;" yields name "x", type 1 and url "u". Each byte becomes one char, and any text
        // after the last ';' is dropped.
        InputStream is = this.getClass().getResourceAsStream("/ads/ads.cfg");
        if (is == null) {
            return;
        }
        try {
            StringBuffer line = new StringBuffer();
            String name = null;
            int index = 0;
            byte type = 0;
            while (is.available() > 0) {
                char ch;
                if ((ch = (char) is.read()) != ';') {
                    line.append(ch);
                } else {
                    switch (index) {
                        case 0:
                            name = line.toString();
                            index = 1;
                            break;
                        case 1:
                            try {
                                // A type that is not a valid byte becomes -1, which makes the
                                // third field be skipped while the index still cycles back to the
                                // name field.
                                type = Byte.parseByte(line.toString());
                            } catch (NumberFormatException _ex) {
                                type = -1;
                            }
                            index = 2;
                            break;
                        case 2:
                            if (type >= 0) {
                                String url = line.toString();
                                Ad ad = findAd(name);
                                // An existing ad keeps its entry and takes the new url and type. A
                                // new name is added, except that "id_inspiro_banner" is left out
                                // when a type-0 ad with an image already exists.
                                if (ad != null) {
                                    ad.url = url;
                                    ad.type = type;
                                } else if (!name.equals("id_inspiro_banner")
                                        || !hasBannerAd()) {
                                    ads.addElement(new Ad(name, type, url));
                                }
                            }
                            index = 0;
                            break;
                        default:
                            break;
                    }
                    line = new StringBuffer();
                }
            }
        } catch (IOException _ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException _ex) {
                }
            }
        }
    }

    private boolean hasBannerAd() {
        for (int i = 0; i < ads.size(); i++) {
            Ad ad = (Ad) ads.elementAt(i);
            if (ad.type == 0 && ad.getImage() != null) {
                return true;
            }
        }
        return false;
    }

    private Ad findAd(String id) {
        for (int i = 0; i < ads.size(); i++) {
            Ad ad = (Ad) ads.elementAt(i);
            if (ad.name.equals(id)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Out-of-range indexes throw from Vector.elementAt.
     */
    public final Ad getAd(int index) {
        return (Ad) ads.elementAt(index);
    }

    public final int getCount() {
        return ads.size();
    }

    public final Ad[] getAds() {
        Ad adArray[] = new Ad[ads.size()];
        for (int i = 0; i < adArray.length; i++) {
            adArray[i] = (Ad) ads.elementAt(i);
        }
        return adArray;
    }

    /**
     * An unknown id creates an ad holding the image. A known id keeps its ad, changing its type
     * and saving the new image bytes.
     */
    public final void putAd(String id, byte type, byte image[], int offset, int length) {
        Ad ad = findAd(id);
        if (ad == null) {
            ad = new Ad(id, type, image, offset, length);
            ads.addElement(ad);
        } else {
            ad.type = type;
            ad.saveImage(image, offset, length);
        }
    }

    public final void removeImage(String id) {
        Ad ad = findAd(id);
        if (ad == null) {
            return;
        }
        // -1 marks an ad with no stored image record. The id is reset and saved only after the
        // delete succeeds; any failure leaves it unchanged.
        if (ad.imageRecordId != -1) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("AdsImages", true);
                rs.deleteRecord(ad.imageRecordId);
                ad.imageRecordId = -1;
                ad.save();
            } catch (Exception _ex) {
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
        }
    }

    public final void resetAds() {
        for (int i = 0; i < ads.size(); i++) {
            Ad ad = (Ad) ads.elementAt(i);
            // Only ads with a stored image record are reset and saved; the others keep their
            // counts.
            if (ad.imageRecordId != -1) {
                ad.recordId = -1;
                ad.shownCount = 0;
                ad.clickCount = 0;
                ad.save();
            }
        }
    }
    private Vector ads;
}
