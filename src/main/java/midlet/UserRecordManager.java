/*
 * Loads stored chat contacts from the "GGUsers" record store at construction and keeps them in a
 * Vector ordered by status group, then by case-insensitive title. Status changes remove a contact
 * and reinsert it at its new sorted place. getOrCreate and remove also save or delete the
 * contact's record, request a contacts-screen repaint and tell the connection to add or remove a
 * notify, while create only inserts and repaints.
 */
package midlet;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class UserRecordManager {
  private MainController controller = MainController.instance;

  private Vector records = new Vector();

  public UserRecordManager(SplashScreen splash) {
    loadRecords(splash);
  }

  private void loadRecords(SplashScreen splash) {
    RecordStore rs = null;
    try {
      // Opened without creating it, so a missing store leaves the list empty through the silent
      // catch below.
      rs = RecordStore.openRecordStore("GGUsers", false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      int total = re.numRecords();
      int i = 0;
      int percent = 0;
      while (re.hasNextElement()) {
        ++i;
        int recId = re.nextRecordId();
        byte[] record = rs.getRecord(recId);
        ChatContact contact = new ChatContact(record, 0, recId);
        insertSorted(contact);
        // Maps progress onto 50 to 95: with 9 records, the third gives 45*3/9 = 15 and
        // setProgress(65); the splash is only updated when the value changes.
        int newPercent = 45 * i / total;
        if (percent != newPercent) {
          percent = newPercent;
          splash.setProgress(50+newPercent);
        }
      }
    } catch (RecordStoreFullException e) {
      this.controller.log(e.getMessage());
    } catch (RecordStoreNotFoundException e) {

    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      try {
        // rs is null when opening failed; the resulting exception is swallowed by the catch.
        rs.closeRecordStore();
      } catch (Exception e) {

      }
    }
  }

  /**
   * Base state 0 goes after every non-zero state, and states 2, 3 and 20 go before 1 and 6; any
   * other pair is ordered by title, with the new contact placed before an equal title. Example:
   * base state 2 into [A(1), B(0)] returns 0.
   */
  private int findInsertIndex(ChatContact rec1) {
    for (int i = 0; i < this.records.size(); i++) {
      ChatContact rec2 = (ChatContact) records.elementAt(i);
      byte state1 = GGSession.baseState(rec1.status);
      byte state2 = GGSession.baseState(rec2.status);
      if (state1 == 0 && state2 != 0)
        continue;
      if (state1 != 0 && state2 == 0)
        return i;
      if ((state1 == 2 || state1 == 3 || state1 == 20) && (state2 == 1 || state2 == 6))
        return i;
      if ((state1 == 1 || state1 == 6) && (state2 == 2 || state2 == 3 || state2 == 20))
        continue;
      if (rec1.getTitle().toLowerCase().compareTo(rec2.getTitle().toLowerCase()) <= 0)
        return i;
    }
    return this.records.size();
  }

  private void insertSorted(ChatContact rec) {
    this.records.insertElementAt(rec, findInsertIndex(rec));
  }

  public final byte updateStatus(int uin, byte newStatus, String description, int flags) {
    ChatContact rec = findById(uin);
    if (rec == null)
      return -1;
    byte oldStatus = rec.status;
    // Both booleans need 0x40000, and the second also needs 0x100000: flags 0x140000 give true,
    // true, while 0x100000 alone gives false, false.
    rec.setStatus(newStatus, description, ((flags & 0x40000) != 0), (((flags & 0x40000) != 0) && ((flags & 0x100000) != 0)));
    this.records.removeElement(rec);
    this.records.insertElementAt(rec, findInsertIndex(rec));
    // The old status is returned; -1 means no contact has this uin.
    return oldStatus;
  }

  public final void resetAll() {
    for (int i = 0; i < this.records.size(); i++) {
      ChatContact rec = (ChatContact) this.records.elementAt(i);
      if (rec.getStatus() != 1) {
        rec.setStatus((byte) 1, null, false, false);
        this.records.removeElement(rec);
        int index = findInsertIndex(rec);
        this.records.insertElementAt(rec, index);
        // When the contact moved past i, the slot at i now holds an unvisited element, so i--
        // makes the loop check it; when it lands at or before i, the next unvisited element is
        // already at i+1.
        if (index > i)
          i--;
      }
    }
  }

  public final int[] getActiveIds() {
    int total = this.records.size();
    // Only the trailing run of status-0 contacts is dropped; statuses [2, 1, 0, 0] give the first
    // two ids, while a status-0 contact earlier in the list would still be included.
    while (total > 0) {
      ChatContact u = (ChatContact) this.records.elementAt(total - 1);
      if (u.getStatus() == 0) {
        total--;
        continue;
      }
      break;
    }
    int[] uins = new int[total];
    for (int i = 0; i < uins.length; i++)
      uins[i] = ((ChatContact) this.records.elementAt(i)).uin;
    return uins;
  }

  final Vector getRecords() {
    return this.records;
  }

  public final ChatContact getOrCreate(int uin, String name) {
    boolean sendStatus = false;
    ChatContact contact = findById(uin);
    if (contact == null) {
      contact = new ChatContact(uin, name);
      sendStatus = true;
    } else {
      if (contact.status == 0) {
        // A known contact with status 0 is raised to 1 and notified, like a new one.
        contact.setStatusFull((byte) 1, null, false, false, true);
        sendStatus = true;
      }
      // Removed before renaming so insertSorted places it by its new title.
      this.records.removeElement(contact);
      contact.rename(name);
    }
    contact.saveRecord();
    insertSorted(contact);
    this.controller.contactsScreen.requestRepaint();
    if (sendStatus)
      this.controller.connection.addNotify(uin);
    return contact;
  }

  public final void remove(ChatContact rec) {
    this.records.removeElement(rec);
    rec.deleteRecord();
    this.controller.contactsScreen.requestRepaint();
    byte state = GGSession.baseState(rec.getStatus());
    // onlineCount is decremented only when the removed contact's base state is 2, 3 or 6.
    if (state == 2 || state == 3 || state == 6)
      this.controller.ui.onlineCount--;
    this.controller.ui.mainScreen.refreshGgBadge();
    this.controller.connection.removeNotify(rec.uin);
  }

  public final ChatContact create(int uin) {
    ChatContact rec = new ChatContact(uin, String.valueOf(uin));
    // Status 0 sorts the contact to the end; unlike getOrCreate, it is not saved and no notify is
    // sent.
    rec.setStatusFull((byte) 0,null, false, false, true);
    insertSorted(rec);
    this.controller.contactsScreen.requestRepaint();
    return rec;
  }

  /**
   * Linear scan returning the first match.
   */
  public final ChatContact findById(int uin) {
    for (int i = 0; i < this.records.size(); i++) {
      ChatContact rec = (ChatContact) this.records.elementAt(i);
      if (rec.uin == uin)
        return rec;
    }
    return null;
  }
}
