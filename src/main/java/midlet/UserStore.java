package midlet;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The Otoczenie users, stored by NearbyUser in "InspiroUsers". entries is ordered by status, so
 * users in range come first, then by title ignoring case. Users without a uid are kept in others.
 */
public final class UserStore {
  private AppController app;

  Vector entries = new Vector();
  Vector others = new Vector();

  public UserStore(AppController app) {
    this.app = app;
    loadRecords();
  }

  private void loadRecords() {
    RecordStore rs = null;
    try {
      // A missing store leaves the list empty.
      rs = RecordStore.openRecordStore("InspiroUsers", false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int recId = re.nextRecordId();
        NearbyUser user = new NearbyUser(this.app, rs.getRecord(recId), 0, recId);
        if (user.uid.length() == 0)
          this.others.addElement(user);
        else
          insert(user);
      }
    } catch (RecordStoreNotFoundException e) {

    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {

      }
    }
  }

  private int findInsertIndex(NearbyUser user1) {
    for (int i = 0; i < this.entries.size(); i++) {
      NearbyUser user2 = (NearbyUser) this.entries.elementAt(i);
      if (user1.getStatus() < user2.getStatus())
        return i;
      if (user1.getStatus() == user2.getStatus()
          && user1.getTitle().toLowerCase().compareTo(user2.getTitle().toLowerCase()) <= 0)
        return i;
    }
    return this.entries.size();
  }

  public final void insert(NearbyUser user) {
    this.entries.insertElementAt(user, findInsertIndex(user));
  }

  public final NearbyUser findByUid(String uid) {
    for (int i = 0; i < this.entries.size(); i++) {
      NearbyUser user = (NearbyUser) this.entries.elementAt(i);
      if (user.getUid().equalsIgnoreCase(uid))
        return user;
    }
    return null;
  }

  /**
   * An unknown uid gets a new profile with this name; a known one is renamed only when rename is
   * set.
   */
  public final NearbyUser getOrCreate(String uid, String name, boolean rename) {
    NearbyUser user = findByUid(uid);
    if (user == null) {
      user = new NearbyUser(this.app, uid, name);
      insert(user);
    } else if (rename) {
      this.entries.removeElement(user);
      user.setLabel(name);
      insert(user);
    }
    return user;
  }

  /**
   * Updates a known profile or builds a new one, which the caller inserts. url, clickUrl and
   * imageUrl are not kept.
   */
  public final NearbyUser upsertFull(String uid, String nick, boolean male, byte day, byte month,
      short year, short height, long codedPhone, byte goal, byte eye, byte hair, byte edu, byte module,
      String description, String url, String clickUrl, String interests, String imageUrl) {
    NearbyUser user = findByUid(uid);
    if (user == null)
      return new NearbyUser(this.app, uid, nick, male, day, month, year, height, codedPhone, goal,
          eye, hair, edu, module, description, interests);
    user.update(nick, male, day, month, year, height, codedPhone, goal, eye, hair, edu, module,
        description, interests);
    return user;
  }

  /**
   * Counts the users in range: module 1, active, module 4.
   */
  public final int[] countStatus() {
    int[] counts = new int[3];
    for (int i = 0; i < this.entries.size(); i++) {
      NearbyUser user = (NearbyUser) this.entries.elementAt(i);
      if (!user.isConnected())
        continue;
      if (user.canAccess((byte) 1))
        counts[0]++;
      if (user.isActive())
        counts[1]++;
      if (user.canAccess((byte) 4))
        counts[2]++;
    }
    return counts;
  }

  /**
   * Ends a scan: every user in range loses one step of timeout, and those that reach 0 are
   * reported gone.
   */
  public final void finishUpdate() {
    Vector gone = new Vector();
    for (int i = 0; i < this.entries.size(); i++) {
      NearbyUser user = (NearbyUser) this.entries.elementAt(i);
      if (user.isConnected()) {
        user.timeout--;
        if (!user.isConnected())
          gone.addElement(user);
      }
    }
    if (gone.size() == 0)
      return;
    NearbyUser[] users = new NearbyUser[gone.size()];
    gone.copyInto(users);
    for (int i = 0; i < users.length; i++) {
      this.entries.removeElement(users[i]);
      insert(users[i]);
    }
    this.app.onClientsUnavailable(users);
  }

  public final NearbyUser[] getProfiles(byte module) {
    Vector found = new Vector();
    for (int i = 0; i < this.entries.size(); i++) {
      NearbyUser user = (NearbyUser) this.entries.elementAt(i);
      if (user.canAccess(module))
        found.addElement(user);
    }
    NearbyUser[] users = new NearbyUser[found.size()];
    found.copyInto(users);
    return users;
  }

  /**
   * The blocked users.
   */
  public final NearbyUser[] getBlocked() {
    Vector found = new Vector();
    for (int i = 0; i < this.entries.size(); i++) {
      NearbyUser user = (NearbyUser) this.entries.elementAt(i);
      if (user.isBlocked())
        found.addElement(user);
    }
    NearbyUser[] users = new NearbyUser[found.size()];
    found.copyInto(users);
    return users;
  }

  /**
   * A profile from the portal. A known uid takes its list flags and phone; a new one is stored and
   * inserted.
   */
  public final void add(NearbyUser user) {
    if (user.uid.length() == 0) {
      this.others.addElement(user);
      if (user.groupFlags != 0)
        user.saveRecord();
      return;
    }
    NearbyUser known = findByUid(user.uid);
    if (known == null) {
      if (user.groupFlags != 0)
        user.saveRecord();
      insert(user);
      return;
    }
    this.entries.removeElement(known);
    known.groupFlags = user.groupFlags;
    known.phoneNum = user.phoneNum;
    if (known.groupFlags != 0)
      known.saveRecord();
    insert(known);
    known.refreshAvatar();
  }

  /**
   * The listed users (any group flag) for the portal upload. Users without a portal account are
   * left out, and skipped tells that some were.
   */
  public final ByteTable collectAddresses() {
    Vector rows = new Vector();
    boolean skipped = false;
    for (int i = 0; i < this.entries.size() + this.others.size(); i++) {
      NearbyUser user = (NearbyUser) (i < this.entries.size()
          ? this.entries.elementAt(i) : this.others.elementAt(i - this.entries.size()));
      if (user.groupFlags == 0)
        continue;
      if (user.isPlaceholder())
        skipped = true;
      else
        rows.addElement(user.toRecordBytes());
    }
    byte[][] data = new byte[rows.size()][];
    rows.copyInto(data);
    return new ByteTable(data, skipped);
  }
}
