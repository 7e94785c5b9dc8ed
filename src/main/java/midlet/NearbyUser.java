/*
 * Holds one contact's profile, membership flags, presence and chat page, and persists them in two
 * RMS record stores. Profile bytes go to "InspiroUsers" and the avatar bytes to
 * "InspiroUserImages", linked through imgRecIndex. Constructors build an instance from plain
 * values, from a local record in the layout saveRecord writes, or from a server packet; most end
 * by composing an icon from the user icon and a status image. The groupFlags bits (1 active, 2
 * selected, 4 blocked) decide whether the record is kept: when they drop to 0 it is deleted,
 * otherwise rewritten. Selection plus presence (timeout, appAvailable, webAvailable) yields status
 * codes 1 to 8, which pick the status layer. Chat lines go into chatPage and the chat archive, and
 * outgoing messages take the xmppCallbacks or protocol path.
 */
package midlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The label's texts hold the title (nick) at index 0 and, when the age is known, a second line
 * "Wiek: N"; many methods read getTexts()[0] as the current title.
 */
public final class NearbyUser extends TextLabel2 implements ContactView {

 /**
  * Resolved once from AppController.instance when the class loads; the static helpers and the
  * server-packet constructors use it, while the other constructors use their own app parameter.
  */
 public static AppController app = AppController.instance;

 /**
  * setLabel keeps this page's label equal to the contact's title, and all chat lines for this
  * contact are added here.
  */
 private ChatSubmitter chatPage = new ChatSubmitter(this); // Strona rozmowy prywatnej

 String uid = "";
 /**
  * Kept apart from the displayed title in getTexts()[0]; both are stored as separate strings in
  * the record.
  */
 String name = "";
 /**
  * Birth date parts feed getAge, which in turn decides whether an age line is shown under the
  * title.
  */
 private byte birthDay, birthMonth;
 private short birthYear;
 private short height;
 /**
  * Bitmask; hasGoal tests any overlap with the requested bits.
  */
 private byte contactGoal = 0;    // cele kontaktu
 private byte eyeColor = 0;
 private byte hairColor = 0;
 private byte education = 0;
 private String description = "";
 private String interests = "";
 /**
  * Bitmask ANDed with the requested module in canAccess; the value 16 also changes how the server
  * packet is parsed and how the icon is built.
  */
 private byte moduleFlags = 0;

 private boolean isInspiroUser = true;
 /**
  * Bits read by isActive (1), isSelected (2) and isBlocked (4); select and block each clear the
  * other's bit, and a value of 0 makes deselect, deactivate and unblock delete the stored record.
  */
 byte groupFlags = 0;            // 1 - aktywny uid
 /**
  * 1 for male and 2 for female as set by setGender; canAccess ANDs it with the filter's gender
  * mask.
  */
 private byte genderFlags = 1;
 private boolean appAvailable;
 private boolean webAvailable;

 /**
  * Plain number; deactivate resets it to 0, and so does update when codedPhoneNum changes.
  */
 long phoneNum;
 long codedPhoneNum;

 /**
  * Record id in "InspiroUsers", or -1 while nothing is stored; saveRecord adds a record and keeps
  * the id when it is -1, otherwise overwrites.
  */
 int recIndex = -1;
 /**
  * Record id in "InspiroUserImages", or -1 while no image is stored, in which case loadImageBytes
  * returns an empty array.
  */
 private int imgRecIndex = -1;
 /**
  * 0 means no image: getImage then returns null without opening the store.
  */
 private int imgVer;
 private String imgExtension = "???";

 private int newMsgCount;
 private ChatListItem listener;
 /**
  * 0 until openChat, editLastMessage or the first incoming line with module 1, 2 or 4 sets it;
  * openChat(Object) reopens with this value.
  */
 private byte chatModule = 0;

 /**
  * Any positive value makes isConnected true, which ranks above selection-only states in
  * getStatus.
  */
 public byte timeout;

 public NearbyUser(AppController app, String uid, String name,
    boolean male, byte birthDay, byte birthMonth, short birthYear,
    short height, long codedPhoneNum, byte contactGoal, byte eyeColor,
    byte hairColor, byte education, byte moduleFlags,
    String description, String interests) {
  super((String) null, (Image) null);
  groupFlags = 0;
  this.uid = uid;
  // The title is set before the birth date so setBirthDate can reuse getTexts()[0] when it adds
  // the age line.
  setLabel(name);
  setBirthDate(birthDay, birthMonth, birthYear);
  this.height = height;
  this.codedPhoneNum = codedPhoneNum;
  this.contactGoal = contactGoal;
  this.eyeColor = eyeColor;
  this.hairColor = hairColor;
  this.education = education;
  this.moduleFlags = moduleFlags;
  this.description = description;
  this.interests = interests;

  setGender(male);

  // With groupFlags 0, timeout 0 and no availability, getStatus gives 8, so a new instance starts
  // with the not-available image.
  setIcon(combineImages(app.imageResources.getUserIcon(), getStatusImage()));
 }

 public NearbyUser(AppController app, byte[] data, int offset, int index) {
  super("", null);
  this.recIndex = index;

  // rekord zawsze czytany od poczatku tablicy
  int pos = 0;
  // Strings advance by their char count plus one terminator byte, the same sizing saveRecord uses
  // when it builds the record.
  this.uid = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += this.uid.length() + 1;

  byte day = LittleEndianBytes.readByte(data, pos);
  ++pos;
  byte month = LittleEndianBytes.readByte(data, pos);
  ++pos;
  short year = LittleEndianBytes.readShort(data, pos);
  pos += 2;
  setBirthDate(day, month, year);

  this.height = LittleEndianBytes.readShort(data, pos);
  pos += 2;
  // The fixed part after uid is day, month, 2-byte year, 2-byte height and two 8-byte numbers,
  // then seven single bytes, matching the write order in saveRecord.
  this.phoneNum = LittleEndianBytes.readLong(data, pos);
  pos += 8;
  this.codedPhoneNum = LittleEndianBytes.readLong(data, pos);
  pos += 8;

  this.contactGoal = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  this.eyeColor = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  this.hairColor = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  this.education = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  this.moduleFlags = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  this.groupFlags = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  this.genderFlags = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  setLabel(StringCodec.readStringWithCharset(data, pos, 0, null));
  // setLabel has just stored the title at getTexts()[0], so its length is the number of chars to
  // skip.
  pos += getTexts()[0].length() + 1;
  this.name = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += this.name.length() + 1;
  this.description = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += this.description.length() + 1;
  this.interests = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += this.interests.length() + 1;
  this.imgVer = LittleEndianBytes.readInt(data, pos);
  pos += 4;
  this.imgExtension = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += this.imgExtension.length() + 1;
  int imgSize = LittleEndianBytes.readInt(data, pos);
  pos += 4;
  // imgRecIndex is still -1 on a fresh object, so this adds a new image record and sets imgVer
  // from the stored value.
  saveImage(this.imgVer, data, pos, imgSize);

  setIcon(combineImages(app.imageResources.getUserIcon(), getStatusImage()));
 }

 public NearbyUser(byte[] data, int pos, ReadLength position) {
  // Delegates with module byte 0, so the packet is parsed with interests and the icon gets a
  // status layer.
  this(data, pos, position, (byte) 0);
 }

 /**
  * Parses the server form of a profile. It carries the phone as text, has no codedPhoneNum and no
  * module byte (moduleFlags comes from mod). When position is given, its length gets the bytes
  * consumed, e.g. start 10 and end 85 give 75.
  */
 public NearbyUser(byte[] data, int pos, ReadLength position, byte mod) {
  super("", null);
  this.moduleFlags = mod;
  if (position != null) {
   // Temporarily holds the start offset; it is turned into a byte count once parsing ends.
   position.length = pos;
  }

  uid = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += uid.length() + 1;
  byte day = LittleEndianBytes.readByte(data, pos);
  ++pos;
  byte month = LittleEndianBytes.readByte(data, pos);
  ++pos;
  short year = LittleEndianBytes.readShort(data, pos);
  pos += 2;
  setBirthDate(day, month, year);
  height = LittleEndianBytes.readShort(data, pos);
  pos += 2;
  String phone = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += phone.length() + 1;
  // Unlike the local record, the packet carries the phone as text and no coded number, so
  // codedPhoneNum keeps its default 0.
  phoneNum = AppSettings.parsePhone(phone);
  contactGoal = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  eyeColor = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  hairColor = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  education = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  groupFlags = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  genderFlags = LittleEndianBytes.readByte(data, pos);
  pos += 1;
  setLabel(StringCodec.readStringWithCharset(data, pos, 0, null));
  pos += getTexts()[0].length() + 1;        // nick
  name = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += name.length() + 1;
  description = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += description.length() + 1;

  // odebranie 1 dodatkowego parametru, dopisywanego do tekstow
  if (this.moduleFlags == 16) {
   // For module 16 this string becomes an extra text line under the title instead of filling
   // interests, which stays "".
   String extra = StringCodec.readStringWithCharset(data, pos, 0, null);
   String[] texts = this.getTexts();
   String[] extended = new String[texts.length + 1];
   for (int m = 0; m < texts.length; m++) {
    extended[m] = texts[m];
   }
   extended[extended.length - 1] = "" + extra;
   this.setTexts(extended);
   // Advances by the length of the appended last text, which equals the length of extra plus the
   // terminator.
   pos += (this.getTexts() != null
      ? this.getTexts()[this.getTexts().length - 1] : "").length() + 1;
  } else {
   interests = StringCodec.readStringWithCharset(data, pos, 0, null);
   pos += interests.length() + 1;
  }

  imgVer = LittleEndianBytes.readInt(data, pos);
  pos += 4;
  imgExtension = StringCodec.readStringWithCharset(data, pos, 0, null);
  pos += imgExtension.length() + 1;
  int imgSize = LittleEndianBytes.readInt(data, pos);
  pos += 4;
  saveImage(this.imgVer, data, pos, imgSize);
  // Skipping the image bytes leaves pos at the first byte after this profile, so the consumed
  // length covers the whole entry.
  pos += imgSize;

  System.out.println("Builded: " + this);

  if (position != null) {
   position.length = pos - position.length;
  }

  // Module-16 entries get only the plain user icon as their image, with no status image combined
  // in.
  if (this.moduleFlags == 16) {
   setIcon(new ImageLayers(app.imageResources.getUserIcon()));
   return;
  }

  setIcon(combineImages(app.imageResources.getUserIcon(), getStatusImage()));
 }

 /**
  * Builds a bare entry with just uid and title; all other profile fields keep their defaults.
  */
 NearbyUser(AppController app, String uid, String name) {
  super((String) null, (Image) null);

  this.uid = uid;
  setLabel(name);

  setIcon(combineImages(app.imageResources.getUserIcon(), getStatusImage()));
 }

 /**
  * Builds the compact form: uid, phone digits as text, groupFlags byte, name. Size is one flag
  * byte plus each string's length and terminator; uid "ab", phone 123 and name "" give 1 + 3 + 4 +
  * 1 = 9 bytes.
  */
 final byte[] toRecordBytes() {
  byte[] data = null;
  String phone = String.valueOf(this.phoneNum);
  data = new byte[1 + (this.uid.length() + 1) + (phone.length() + 1) + (this.name.length() + 1)];
  int pos = 0;
  pos += StringCodec.writeStringWithCharset(data, pos, this.uid, null);
  pos += StringCodec.writeStringWithCharset(data, pos, phone, null);
  pos += LittleEndianBytes.writeByte(data, pos, this.groupFlags);
  StringCodec.writeStringWithCharset(data, pos, this.name, null);
  return data;
 }

 final void saveRecord() {
  RecordStore recordstore = null;
  try {
   recordstore = RecordStore.openRecordStore("InspiroUsers", true);

   // Loaded first because its length sizes the buffer; when no image is stored it is an empty
   // array and imgSize is written as 0.
   byte[] byteArray = loadImageBytes();

   byte[] data = null;
   int pos = 0;
   // The 37 fixed bytes are day 1, month 1, year 2, height 2, two longs 16, seven flag bytes 7,
   // imgVer 4 and imgSize 4, plus the uid string with its terminator.
   pos += 37 + (this.uid.length() + 1);
   pos += this.getTexts()[0].length() + 1;
   pos += this.name.length() + 1;
   pos += this.description.length() + 1;
   pos += this.interests.length() + 1;
   pos += this.imgExtension.length() + 1;
   pos += byteArray.length;
   data = new byte[pos];

   // The write order must match the reading constructor exactly, since that constructor walks the
   // bytes with the same offsets.
   pos = 0;
   pos += StringCodec.writeStringWithCharset(data, pos, this.uid, null);
   pos += LittleEndianBytes.writeByte(data, pos, this.birthDay);
   pos += LittleEndianBytes.writeByte(data, pos, this.birthMonth);
   pos += LittleEndianBytes.writeShort(data, pos, this.birthYear);
   LittleEndianBytes.writeShort(data, pos, this.height);
   pos += 2;
   LittleEndianBytes.writeLong(data, pos, this.phoneNum);
   pos += 8;
   LittleEndianBytes.writeLong(data, pos, this.codedPhoneNum);
   pos += 8;
   LittleEndianBytes.writeByte(data, pos, this.contactGoal);
   pos += 1;
   LittleEndianBytes.writeByte(data, pos, this.eyeColor);
   pos += 1;
   LittleEndianBytes.writeByte(data, pos, this.hairColor);
   pos += 1;
   LittleEndianBytes.writeByte(data, pos, this.education);
   pos += 1;
   LittleEndianBytes.writeByte(data, pos, this.moduleFlags);
   pos += 1;
   LittleEndianBytes.writeByte(data, pos, this.groupFlags);
   pos += 1;
   LittleEndianBytes.writeByte(data, pos, this.genderFlags);
   pos += 1;
   StringCodec.writeStringWithCharset(data, pos, this.getTexts()[0], null);
   pos += this.getTexts()[0].length() + 1;
   StringCodec.writeStringWithCharset(data, pos, this.name, null);
   pos += this.name.length() + 1;
   StringCodec.writeStringWithCharset(data, pos, this.description, null);
   pos += this.description.length() + 1;
   StringCodec.writeStringWithCharset(data, pos, this.interests, null);
   pos += this.interests.length() + 1;
   LittleEndianBytes.writeInt(data, pos, this.imgVer);
   pos += 4;
   StringCodec.writeStringWithCharset(data, pos, this.imgExtension, null);
   pos += this.imgExtension.length() + 1;
   pos += LittleEndianBytes.writeInt(data, pos, byteArray.length);
   System.arraycopy(byteArray, 0, data, pos, byteArray.length);
   // A new record is added only when none exists yet; otherwise the stored one is overwritten
   // under the same id.
   if (this.recIndex == -1) {
    this.recIndex = recordstore.addRecord(data, 0, data.length);
   } else {
    recordstore.setRecord(this.recIndex, data, 0, data.length);
   }
  } catch (RecordStoreFullException recordstorefullexception) {
   recordstorefullexception.printStackTrace();
  } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
   recordstorenotfoundexception.printStackTrace();
  } catch (RecordStoreException recordstoreexception) {
   recordstoreexception.printStackTrace();
  } finally {
   try {
    // If openRecordStore failed, recordstore is null and the resulting exception here is
    // swallowed.
    recordstore.closeRecordStore();
   } catch (Exception exception) {
   }
  }
 }

 /**
  * Deletes the stored profile record and resets recIndex, so a later saveRecord adds a new one; a
  * failed delete is ignored and leaves recIndex unchanged.
  */
 private void removeRecord() {
  if (this.recIndex == -1) {
   return;
  }
  RecordStore recordstore = null;
  try {
   recordstore = RecordStore.openRecordStore("InspiroUsers", true);
   recordstore.deleteRecord(this.recIndex);
   this.recIndex = -1;
  } catch (Exception exception) {
  } finally {
   try {
    recordstore.closeRecordStore();
   } catch (Exception exception) {
   }
  }
 }

 public final void update(String name, boolean male,
    byte birthDay, byte birthMonth, short birthYear, short height,
    long codedPhoneNum, byte contactGoal, byte eyeColor, byte hairColor,
    byte education, byte moduleFlags,
    String description, String interests) {
  // Compares every incoming field with the current ones; when nothing differs the method returns
  // without rewriting the record or notifying the listener.
  boolean changed
     = (!this.getTexts()[0].equals(name)
     || isMale() != male
     || this.birthDay != birthDay
     || this.birthMonth != birthMonth
     || this.birthYear != birthYear
     || this.height != height
     || this.codedPhoneNum != codedPhoneNum
     || this.contactGoal != contactGoal
     || this.eyeColor != eyeColor
     || this.hairColor != hairColor
     || this.education != education
     || this.moduleFlags != moduleFlags
     || !this.description.equals(description)
     || !this.interests.equals(interests));
  if (!changed) {
   return;
  }

  setLabel(name);
  setGender(male);
  setBirthDate(birthDay, birthMonth, birthYear);
  this.height = height;
  // A new coded number makes the known plain number stale, so it is cleared.
  if (this.codedPhoneNum != codedPhoneNum) {
   this.codedPhoneNum = codedPhoneNum;
   this.phoneNum = 0;
  }
  this.contactGoal = contactGoal;
  this.eyeColor = eyeColor;
  this.hairColor = hairColor;
  this.education = education;
  this.moduleFlags = moduleFlags;
  this.description = description;
  this.interests = interests;

  // Only already stored contacts are rewritten; a contact with recIndex -1 stays in memory only.
  if (this.recIndex >= 0) {
   saveRecord();
  }

  if (this.listener != null) {
   this.listener.refreshText();
  }
 }

 public final String getUid() {
  return this.uid;
 }

 public final String getName() {
  return this.name;
 }

 public final String getTitle() {
  return this.getTexts()[0];
 }

 public final void setLabel(String title) {
  // Does nothing when the title is unchanged; a null current title counts as changed.
  if (this.getTexts()[0] == null || !this.getTexts()[0].equals(title)) {
   byte age = this.getAge();
   // An age of 0 means unknown, so only the title line is kept; otherwise the age goes on a second
   // line.
   if (age == 0) {
    this.setText(title);
   } else {
    this.setTexts(new String[]{title,
     "Wiek: " + age});
   }

   this.chatPage.label = title;
   if (this.listener != null) {
    this.listener.refreshText();
   }
  }
 }

 public final int getImgVer() {
  return this.imgVer;
 }

 private static int getIconHeight() {
  return app.imageResources.getUserIcon().getHeight();
 }

 /**
  * Scales the photo to the user icon's height (width bound 9999), then, if not square, draws it
  * horizontally centered on a height-by-height canvas: a 60x40 result becomes 40x40 with the sides
  * cut off. On any exception the image obtained so far, possibly null, is returned.
  */
 public final Image getSquareImage() {
  Image image = null;
  try {
   image = getImage();
   image = ImageResources.scaleToFit(image, 9999, getIconHeight());

   if (image.getWidth() != image.getHeight()) {
    Image square = Image.createImage(image.getHeight(), image.getHeight());

    square.getGraphics().drawImage(image,
       square.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

    image = square;
   }

  } catch (Exception exception) {
   System.out.println(exception);
   exception.printStackTrace();
  }
  return image;
 }

 public final Image getImage() {
  Image image = null;
  if (this.imgVer == 0) {
   return null;
  }
  try {
   byte[] byteArray = loadImageBytes();
   // An empty array from loadImageBytes makes decoding fail; the exception is logged and null is
   // returned.
   image = Image.createImage(byteArray, 0, byteArray.length);
   System.out.println("Image created");
  } catch (Exception exception) {
   app.log("Image create user exception");
  }
  return image;
 }

 /**
  * Stores the bytes and version, then rewrites the profile record only if the contact is already
  * stored, so the new imgVer persists too.
  */
 public final void setImage(int ver, byte[] byteArray) {
  saveImage(ver, byteArray, 0, byteArray.length);
  if (this.recIndex >= 0) {
   saveRecord();
  }
 }

 /**
  * Returns the stored image bytes, or an empty array when no image is stored or reading fails.
  */
 private byte[] loadImageBytes() {
  if (this.imgRecIndex == -1) {
   return new byte[0];
  }
  byte[] byteArray = null;
  RecordStore recordstore = null;
  try {
   recordstore = RecordStore.openRecordStore("InspiroUserImages", true);
   byteArray = recordstore.getRecord(this.imgRecIndex);

   System.out.println("Loaded image idx " + this.imgRecIndex);
  } catch (Exception exception) {
   exception.printStackTrace();
  } finally {
   try {
    recordstore.closeRecordStore();
   } catch (Exception exception) {
   }
  }
  if (byteArray == null) {
   return new byte[0];
  }
  return byteArray;
 }

 /**
  * Adds a new image record when none exists, otherwise overwrites it under the same id; imgVer is
  * set only after the store call succeeds.
  */
 private void saveImage(int ver, byte[] byteArray, int offset, int size) {

  RecordStore recordstore = null;
  try {

   recordstore = RecordStore.openRecordStore("InspiroUserImages", true);
   if (this.imgRecIndex == -1) {
    this.imgRecIndex = recordstore.addRecord(byteArray, offset, size);
   } else {
    recordstore.setRecord(this.imgRecIndex, byteArray, offset, size);
   }
   this.imgVer = ver;

   System.out.println("saved image "
      + "of " + ver + " vesion sized " + size + " indexed " + this.imgRecIndex);

  } catch (Exception exception) {
   exception.printStackTrace();

   AppController.instance.log("WYjatek zlapany");
  } finally {
   try {
    recordstore.closeRecordStore();
   } catch (Exception exception) {
    exception.printStackTrace();
   }
  }
 }

 public final void deleteImage() {
  // Cleared first, so getImage returns null even if deleting the stored bytes fails.
  this.imgVer = 0;
  if (this.imgRecIndex == -1) {
   return;
  }
  RecordStore recordstore = null;
  try {
   recordstore = RecordStore.openRecordStore("InspiroUserImages", true);
   recordstore.deleteRecord(this.imgRecIndex);
   this.imgRecIndex = -1;
  } catch (Exception exception) {
  } finally {
   try {
    recordstore.closeRecordStore();
   } catch (Exception exception) {
   }
  }
  if (this.recIndex >= 0) {
   saveRecord();
  }
 }

 /**
  * True for a null or empty uid or one starting with ':'.
  */
 public final boolean isPlaceholder() {
  if (this.uid == null) {
   return true;
  }
  if (this.uid.length() == 0) {
   return true;
  }
  if (this.uid.charAt(0) == ':') {
   return true;
  }
  return false;
 }

 public final void select() {
  // Keeps only the active bit, dropping blocked, then sets selected: 5 (active and blocked)
  // becomes 1 and then 3.
  groupFlags &= 1;
  groupFlags |= 2;
  saveRecord();

  // Removing and inserting again lets userList.insert place the entry afresh after the state
  // change.
  app.userList.entries.removeElement(this);
  app.userList.insert(this);

  this.refreshAvatar();
 }

 public final void deselect() {
  // Clears the selected bit: 3 becomes 1 and the record is rewritten, while 2 becomes 0 and the
  // record is deleted.
  groupFlags &= 5;
  if (groupFlags == 0) {
   removeRecord();
  } else {
   saveRecord();
  }

  app.userList.entries.removeElement(this);
  app.userList.insert(this);

  this.refreshAvatar();
 }

 public final boolean isSelected() {
  return (groupFlags & 2) == 0 ? false : true;
 }

 public final boolean isActive() {
  return (groupFlags & 1) == 0 ? false : true;
 }

 /**
  * Returns early when already active, so the badge counter is not raised twice for one contact.
  */
 final void activate() {
  if (this.isActive()) {
   return;
  }
  groupFlags |= 1;
  saveRecord();

  // Only connected contacts count toward lastSecondaryCount; deactivate lowers it under the same
  // condition.
  if (this.isConnected()) {
   app.lastSecondaryCount++;
   app.mainScreen.drawBadge((byte) 2, app.lastSecondaryCount);
  }
 }

 public final void deactivate() {
  if (!this.isActive()) {
   return;
  }
  // Clears the active bit and forgets the plain phone number.
  groupFlags &= 6;
  phoneNum = 0;

  if (uid.equals("")) {
   app.userList.others.removeElement(this);
  }

  if (groupFlags == 0) {
   removeRecord();
  } else {
   saveRecord();
  }

  if (this.isConnected()) {
   app.lastSecondaryCount--;
   app.mainScreen.drawBadge((byte) 2, app.lastSecondaryCount);
  }
 }

 public final void block() {
  // Keeps only the active bit, dropping selected, then sets blocked: 3 becomes 1 and then 5.
  groupFlags &= 1;
  groupFlags |= 4;
  saveRecord();
 }

 public final void unblock() {
  // Clears the blocked bit; a result of 0 deletes the stored record.
  groupFlags &= 3;
  if (groupFlags == 0) {
   removeRecord();
  } else {
   saveRecord();
  }
 }

 public final boolean isBlocked() {
  return (groupFlags & 4) == 0 ? false : true;
 }

 public final boolean isConnected() {
  if (timeout > 0) {
   return true;
  } else {
   return false;
  }
 }

 private void setBirthDate(byte d, byte m, short y) {
  // Returns early when nothing changed; otherwise the texts are rebuilt with the current title,
  // adding or dropping the age line.
  if (this.birthDay == d && this.birthMonth == m && this.birthYear == y) {
   return;
  }
  this.birthDay = d;
  this.birthMonth = m;
  this.birthYear = y;
  byte age = this.getAge();
  if (age == 0) {
   setText(getTexts()[0]);
  } else {
   this.setTexts(new String[]{this.getTexts()[0],
    "Wiek: " + age});
  }
 }

 /**
  * Sets a calendar to the birth date, keeping the current time of day, subtracts it from now and
  * reads the difference as a date after the 1970 epoch; its year minus 1970 gives full years. Born
  * 15 March 1990 and checked on 10 March 2020, the difference lands in 1999, so the age is 29. A
  * future birth date yields a negative value and returns 0, as does any exception.
  */
 public final byte getAge() {
  try {
   Calendar c = Calendar.getInstance();
   c.set(Calendar.DAY_OF_MONTH, birthDay);
   c.set(Calendar.MONTH, birthMonth - 1);
   c.set(Calendar.YEAR, birthYear);
   c.setTime(new Date(System.currentTimeMillis() - c.getTime().getTime()));

   byte age = (byte) (c.get(Calendar.YEAR) - 1970);
   return age >= 0 ? age : 0;
  } catch (Exception exception) {
   return 0;
  }
 }

 private void setGender(boolean male) {
  if (male) {
   this.genderFlags = 1;
  } else {
   this.genderFlags = 2;
  }
 }

 public final boolean isMale() {
  // Any flag value other than 2 counts as male.
  if (this.genderFlags == 2) {
   return false;
  } else {
   return true;
  }
 }

 public final boolean hasGoal(byte goal) {
  return (((this.contactGoal & goal) != 0) ? true : false);
 }

 public final byte getEyeColor() {
  return (this.eyeColor);
 }

 public final byte getHairColor() {
  return (this.hairColor);
 }

 public final byte getEducation() {
  return (this.education);
 }

 /**
  * lang is not used; the same text is returned for every language.
  */
 public final String getDescription(byte lang) {
  return (this.description);
 }

 public final String getInterests(byte lang) {
  return (this.interests);
 }

 public final boolean isAppAvailable() {
  return this.appAvailable;
 }

 public final boolean isWebAvailable() {
  return this.webAvailable;
 }

 /**
  * Does nothing when both values are unchanged. Going from neither app nor web to some presence
  * while not connected fires onUserReachable; losing both while not connected fires
  * onUserUnreachable. Both checks read the old flags, so they must run before the fields are
  * overwritten.
  */
 public final void setAvailability(boolean app, boolean web) {
  if (this.appAvailable == app && this.webAvailable == web) {
   return;
  }
  // Ogolna notyfikacja
  if (!this.appAvailable && !this.webAvailable && !this.isConnected()) {
   NearbyUser.app.contactListForm.onUserReachable();
  } else if (!app && !web && !this.isConnected()) {
   NearbyUser.app.contactListForm.onUserUnreachable();
  }
  this.appAvailable = app;
  this.webAvailable = web;

  NearbyUser.app.userList.entries.removeElement(this);
  NearbyUser.app.userList.insert(this);
  this.refreshAvatar();
  NearbyUser.app.updateIndicators();
 }

 public final void sendChatMessage(byte moduleFlag, String message, int entryId) {
  System.out.println(
     "SendChatMsg in IUser: " + moduleFlag + "; msg: " + message + "; seq: " + entryId);
  // Wiadomosc przez notyfikacje
  if (NearbyUser.app.xmppCallbacks != null) {
   // xmppCallbacks takes precedence when the contact is reachable through the app or the web. Entry
   // status 5 means reserved and 4 means refused.
   if (this.appAvailable || this.webAvailable) {
    if (NearbyUser.app.xmppCallbacks.sendMessage(this.uid, message)) {
     NearbyUser.app.updateEntryStatus(entryId, 5);
     return;
    } else {
     NearbyUser.app.updateEntryStatus(entryId, 4);
     return;
    }
   }
  }

  // Wiadomosc przez protokol
  if (NearbyUser.app.protocol != null && moduleFlag != 16) {

   // The entry id is passed along, and no entry status is set on this path.
   NearbyUser.app.protocol.sendMessage(this.uid, true, moduleFlag, message, entryId);

  } else if (NearbyUser.app.xmppCallbacks != null
     && NearbyUser.app.xmppCallbacks.sendMessage(this.uid, message)) {
   NearbyUser.app.updateEntryStatus(entryId, 5);
   return;
  } else {
   NearbyUser.app.updateEntryStatus(entryId, 0);
  }

 }

 public final void requestImage() {
  try {
   // Any failure, including a missing protocol, is ignored.
   NearbyUser.app.protocol.requestImage(this.uid);
  } catch (Throwable ignored) {
  }
 }

 public final void appendChatLine(byte moduleFlag, String text, long timestamp) {
  // Only the first incoming line with module 1, 2 or 4 fixes the chat module; later lines leave it
  // as it is.
  if (this.chatModule == 0) {
   if (moduleFlag == 1
      || moduleFlag == 2
      || moduleFlag == 4) {
    this.chatModule = moduleFlag;
   }
  }
  String head = this.getTexts()[0] + ":  (" + AppController.formatTimestamp(timestamp) + ")";
  switch (moduleFlag) {
   case 1:
    head += " (O)";
    break;
   case 2:
    head += " (Z)";
    break;
   case 4:
    head += " (F)";
    break;
  }
  this.addLine(head, text);

  // A repaint is requested only when the chat screen is shown and displays this contact's page.
  if (NearbyUser.app.display.getScreen() == NearbyUser.app.chatScreen
     && NearbyUser.app.chatScreen.getText() == this.chatPage) {
   NearbyUser.app.chatScreen.requestRepaint();
  }

  // Archived with true as the fourth argument, unlike logMessage, which does not touch the
  // archive.
  NearbyUser.app.chatArchive.addEntry(
     timestamp,
     this.uid,
     this.getTexts()[0],
     true,
     moduleFlag,
     text);
 }

 public final void openChat(byte moduleFlag, Object returnTo) {
  // A module of 0 keeps the previously chosen chat module.
  if (moduleFlag != 0) {
   this.chatModule = moduleFlag;
  }

  NearbyUser.app.chatScreen.setText(this.chatPage);
  NearbyUser.app.chatScreen.setReturnTarget(returnTo);

  NearbyUser.app.display.setScreen(NearbyUser.app.chatScreen);
 }

 public final void editLastMessage(byte moduleFlag, Object returnTo) {
  if (moduleFlag != 0) {
   this.chatModule = moduleFlag;
  }

  NearbyUser.app.chatScreen.setText(this.chatPage);
  NearbyUser.app.chatScreen.setReturnTarget(returnTo);
  // Unlike openChat, this shows the editor, filled with the last text sent in this chat.
  NearbyUser.app.chatScreen.showEditor(this.chatPage.getText());
 }

 public final void openChat(Object data) {
  openChat(this.chatModule, data);
 }

 public final boolean canAccess(byte moduleFlag) {

  // The requested module must be in moduleFlags, and blocked contacts pass only for module 2.
  boolean pasuje = ((moduleFlags & moduleFlag) != 0)
     && ((moduleFlag == 2) || !isBlocked());
  if (!pasuje) {
   return false;
  }

  // With no filter set for this module the contact is accepted without age or gender checks.
  if (!NearbyUser.app.settings.searchFilter.hasFlag(moduleFlag)) {
   return true;
  }

  byte age = getAge();
  // Age must lie in the filter's inclusive range and the gender bit must overlap the filter's
  // gender mask.
  pasuje = age >= NearbyUser.app.settings.searchFilter.getAgeFrom(moduleFlag)
     && age <= NearbyUser.app.settings.searchFilter.getAgeTo(moduleFlag)
     && (genderFlags & NearbyUser.app.settings.searchFilter.getGenders(moduleFlag)) != 0;
  if (!pasuje) {
   return false;
  }

  // Once the filter checks pass, only module 1 is accepted; every other module returns false.
  switch (moduleFlag) {
   case 1:
    return true;
   default:
    return false;
  }
 }

 public final int hashCode() {
  // Derived from uid, so uid must not be null when the contact is hashed.
  return this.uid.hashCode();
 }

 public final int getCount() {
  return this.newMsgCount;
 }

 /**
  * Notifies the list item so a changed unread count is redrawn.
  */
 public final void setCount(int cnt) {
  newMsgCount = cnt;
  if (listener != null) {
   listener.refreshText();
  }
 }

 /**
  * Codes in priority order: 1 selected and connected, 2 connected, 3 selected with app, 4 selected
  * with web, 5 app, 6 web, 7 selected, 8 none. A selected, unconnected contact with both app and
  * web available gets 3.
  */
 public final byte getStatus() {
  if (this.isSelected() && this.isConnected()) {
   return 1;
  }
  if (isConnected()) {
   return 2;
  }
  if (this.isSelected() && this.appAvailable) {
   return 3;
  }
  if (this.isSelected() && this.webAvailable) {
   return 4;
  }
  if (this.appAvailable) {
   return 5;
  }
  if (this.webAvailable) {
   return 6;
  }
  if (this.isSelected()) {
   return 7;
  }

  return 8;
 }

 /**
  * Codes 2, 5 and 6 share one image; any unlisted code falls back to the not-available image.
  */
 public final Image getStatusImage() {
  switch (this.getStatus()) {
   case 8:
    return app.imageResources.getStatusNotAvailable();
   case 5:
    return app.imageResources.getStatusAvailable();
   case 6:
    return app.imageResources.getStatusAvailable();
   case 2:
    return app.imageResources.getStatusAvailable();
   case 7:
    return app.imageResources.getStatusFavNotAvailable();
   case 3:
    return app.imageResources.getStatusAppAvailable();
   case 4:
    return app.imageResources.getStatusWebAvailable();
   case 1:
    return app.imageResources.getStatusFavAvailable();
  }
  return app.imageResources.getStatusNotAvailable();
 }

 public final ImageLayers getStatusIcon() {
  Image icon = this.getStatusImage();
  return new ImageLayers(icon);
 }

 /**
  * Incoming lines are added through addLine under the contact's title; outgoing ones go through
  * addEntry under this user's display name with the header font.
  */
 public final void logMessage(long timestamp, boolean incoming, String text) {
  String nick = incoming ? this.getTexts()[0] : NearbyUser.app.settings.getDisplayName();
  String head = nick + ":  (" + AppController.formatTimestamp(timestamp) + ")";
  if (incoming) {
   this.addLine(head, text);
  } else {
   this.addEntry(head, text);
  }
 }

 public final void showEndedNotice() {
  // Wrapped to the chat screen width minus 10 pixels.
  this.chatPage.addText(
     ImageResources.wrapLines(
        "Koniec poprzedniej rozmowy",
        PostScreen.italicFont,
        NearbyUser.app.chatScreen.getWidth() - 10),
     PostScreen.italicFont, 0, 5);
 }

 /**
  * Synchronized with addEntry so a head and its body are not split by lines added from another
  * thread.
  */
 private synchronized void addLine(String head, String body) {
  this.chatPage.addText(head, PostScreen.plainFont, 0, 5);
  this.chatPage.addText(
     ImageResources.wrapLines(
        body,
        PostScreen.labelFont,
        NearbyUser.app.chatScreen.getWidth() - 20),
     PostScreen.labelFont, 0xFFFFFF, 15);
 }

 /**
  * Same layout as addLine but with the header font for the body; returns the head label it added
  * to the page.
  */
 public final synchronized TextLabel addEntry(String head, String body) {
  TextLabel entry = new TextLabel(head, PostScreen.plainFont, 0, 5);
  this.chatPage.add(entry);
  this.chatPage.addText(
     ImageResources.wrapLines(
        body,
        PostScreen.headerFont,
        NearbyUser.app.chatScreen.getWidth() - 20),
     PostScreen.headerFont, 0xFFFFFF, 15);
  return entry;
 }

 public final void setListener(ChatListItem listener) {
  this.listener = listener;
 }

 /**
  * Replaces layer 0 with the square photo; without an image the current icon is left as it is.
  */
 public final void paintAvatar() {
  Image image = this.getSquareImage();
  if (image == null) {
   return;
  }
  this.getIcon().setLayer(image, 0, 0, 0);
 }

 /**
  * Puts the plain user icon back on layer 0, undoing paintAvatar.
  */
 public final void paintBackground() {
  Image background = app.imageResources.getUserIcon();
  this.getIcon().setLayer(background, 0, 0, 0);
 }

 public final void refreshAvatar() {
  Image status = this.getStatusImage();
  // Places the status image on layer 1 at the spot combineImages uses: 2 pixels right of the user
  // icon and aligned to its bottom.
  this.getIcon().setLayer(status, app.imageResources.getUserIcon().getWidth() + 2,
     NearbyUser.getIconHeight() - status.getHeight(), 1);
  if (this.listener != null) {
   this.listener.refreshIcon();
  }
 }

 static byte getChatModule(NearbyUser profile) {
  return profile.chatModule;
 }

 /**
  * Canvas width is avatar plus status plus 2 pixels, height is the avatar's; a 32x32 avatar and a
  * 10x10 status give 44x32 with the status at (34, 22).
  */
 private static ImageLayers combineImages(Image avatar, Image status) {
  ImageLayers composite = new ImageLayers(
     avatar.getWidth() + status.getWidth() + 2, avatar.getHeight());

  composite.addLayer(avatar, 0, 0);
  composite.addLayer(status, avatar.getWidth() + 2,
     avatar.getHeight() - status.getHeight());
  return composite;
 }

 /**
  * Builds the debug text printed once the server-packet constructor finishes; it lists the fields
  * with their labels.
  */
 public final String toString() {
  StringBuffer sb = new StringBuffer();
  sb.append("InspiroUser [");
  sb.append("appAvail=");
  sb.append(this.appAvailable);
  sb.append(", celKontaktu=");
  sb.append(this.contactGoal);
  sb.append(", chatModule=");
  sb.append(this.chatModule);
  sb.append(", codedPhoneNum=");
  sb.append(this.codedPhoneNum);
  sb.append(", dzienUr=");
  sb.append(this.birthDay);
  sb.append(", genderFlags=");
  sb.append(this.genderFlags);
  sb.append(", groupFlags=");
  sb.append(this.groupFlags);
  sb.append(", icdi=");
  sb.append(this.chatPage);
  sb.append(", imgExtension=");
  sb.append(this.imgExtension);
  sb.append(", imgRecIndex=");
  sb.append(this.imgRecIndex);
  sb.append(", imgVer=");
  sb.append(this.imgVer);
  sb.append(", isInspiroUser=");
  sb.append(this.isInspiroUser);
  sb.append(", kolorOczu=");
  sb.append(this.eyeColor);
  sb.append(", kolorWlosow=");
  sb.append(this.hairColor);
  sb.append(", licu=");
  sb.append(this.listener);
  sb.append(", miesiacUr=");
  sb.append(this.birthMonth);
  sb.append(", moduleFlags=");
  sb.append(this.moduleFlags);
  sb.append(", name=");
  sb.append(this.name);
  sb.append(", newMsgCount=");
  sb.append(this.newMsgCount);
  sb.append(", opisOtoczenie=");
  sb.append(this.description);
  sb.append(", phoneNum=");
  sb.append(this.phoneNum);
  sb.append(", recIndex=");
  sb.append(this.recIndex);
  sb.append(", rokUr=");
  sb.append(this.birthYear);
  sb.append(", timeout=");
  sb.append(this.timeout);
  sb.append(", uid=");
  sb.append(this.uid);
  sb.append(", webAvail=");
  sb.append(this.webAvailable);
  sb.append(", wyksztalcenie=");
  sb.append(this.education);
  sb.append(", wzrost=");
  sb.append(this.height);
  sb.append(", zainteresowaniaOtoczenie=");
  sb.append(this.interests);
  sb.append("]");
  return sb.toString();
 }

};
