/*
 * Models one chat contact as a list label: it holds the contact number, display name, status and
 * status note, an unread count, and the conversation log shown in the chat screen. Name changes go
 * through updateName, which can save the number and name as one record in a record store and
 * refreshes any attached ChatListItem. Status changes rebuild the status icon with an optional dot
 * overlay and, once the conversation has content, add a timestamped status line to it. Messages
 * are added under the object's lock. Incoming ones are also archived, and they repaint the chat
 * screen when this contact's log is the one on screen.
 */
package midlet;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ChatContact
extends TextLabel2
implements ContactView
{
    // static reference to the main application controller
    private static MainController app = MainController.instance;
    /**conversation log with this contact*/
    private MessageSender chat = new MessageSender(this);
    /**RMS record ID. -1 if not persisted*/
    private int recordId = -1;
    /**
     * Unread message count; setCount pushes a text refresh to the attached list item.
     */
    private int unreadCount;
    /**current GG status text*/
    private String statusNote;
    /**GG public number*/
    int uin;
    /**GG connection status byte*/
    byte status;
    /**user profile data*/
    public ProfileData profile;
    /**
     * List row showing this contact, or null; name, count and icon changes are pushed to it.
     */
    private ChatListItem listener;
    /**set when the last save failed because the record store was full*/
    public boolean storeFull;

    ChatContact(int uin, String name) {
        super(name, null);
        this.uin = uin;
        // The call must be forced: status starts at 0, and setStatusFull ignores calls that are
        // not forced while it is 0.
        this.setStatusFull((byte)1, null, false, false, true);
        this.chat.label = name;
    }

    /**
     * Rebuilds a saved contact in the layout saveRecord writes: bytes 0 to 3 hold the number in
     * little-endian order, and the name starts at byte 4.
     */
    ChatContact(byte[] buffer, int bufferSize, int recordId) {
        this(0, null);
        this.recordId = recordId;
        this.uin = LittleEndianBytes.readInt(buffer, 0);
        // persist is false, so loading a record does not write it straight back.
        this.updateName(StringCodec.readStringWithCharset(buffer, 4, 0, null), false);
    }

    private void updateName(String name, boolean persist) {
        this.setText(name);
        this.chat.label = name;
        if (persist) {
            this.saveRecord();
        }
        if (this.listener != null) {
            this.listener.refreshText();
        }
    }

    public final void rename(String name) {
        this.updateName(name, true);
    }

    public final String getTitle() {
        // The first label text is the contact's name.
        return this.getTexts()[0];
    }

    public final int getUin() {
        return this.uin;
    }

    final void setStatus(byte status, String statusNote, boolean isMyProfile, boolean isFavorites) {
        this.setStatusFull(status, statusNote, isMyProfile, isFavorites, false);
    }

    final void setStatusFull(byte status, String statusNote, boolean isMyProfile, boolean isFavorites, boolean force) {
        // Calls that are not forced are dropped while the stored status is still 0.
        if (!force && this.status == 0) {
            return;
        }
        // The stored status is what resolveConnectState derives from the raw byte and the note,
        // not the raw byte itself.
        this.status = GGSession.resolveConnectState(status, statusNote);
        this.statusNote = statusNote;
        ImageLayers icon = new ImageLayers(app.statusIcons.getIcon(this.status));
        Image overlay = null;
        // Favorites take precedence over the own-profile marker.
        if (isFavorites) {
            overlay = app.statusIcons.getGreenDot();
        } else if (isMyProfile) {
            overlay = app.statusIcons.getBlueDot();
        }
        if (overlay != null) {
            // The dot sits at the bottom-left corner: for a 16-pixel-high icon and a 6-pixel dot,
            // y is 10.
            icon.addLayer(overlay, 0, icon.getHeight() - overlay.getHeight());
        }
        this.setIcon(icon);
        if (this.listener != null) {
            // The list row gets the same ImageLayers instance, so both show identical layers.
            this.listener.setIcon(icon);
        }
        // Status lines go only into a conversation that already has content.
        if (!this.chat.isEmpty()) {
            String statusText = new StringBuffer("[")
                    .append(AppController.formatTimestamp(System.currentTimeMillis()))
                    .append("] ").toString();
            // The text is chosen from baseState of the raw status argument, not the resolved one.
            // A value with no case (for example 4) leaves only the timestamp, and base state 2
            // with note x reads "[time] Dostępny "x"".
            switch (GGSession.baseState(status)) {
                case 1: {
                    statusText = new StringBuffer(String.valueOf(statusText)).append("Niedostępny").toString();
                    break;
                }
                case 2: {
                    statusText = new StringBuffer(String.valueOf(statusText)).append("Dostępny").toString();
                    break;
                }
                case 3: {
                    statusText = new StringBuffer(String.valueOf(statusText)).append("Zaraz wracam").toString();
                    break;
                }
                case 6: {
                    statusText = new StringBuffer(String.valueOf(statusText)).append("Zablokowany").toString();
                }
                default: {
                    break;
                }
            }
            if (statusNote != null && statusNote.length() != 0) {
                statusText = new StringBuffer(String.valueOf(statusText)).append(" \"").append(statusNote).append("\"").toString();
            }
            // Wrapped to the chat screen width less 10 pixels.
            String[] lines = ImageResources.wrapLines(statusText, PostScreen.italicFont, app.ui.chatScreen.getWidth() - 10);
            // appendReceived and appendSent lock this too, so status lines never interleave
            // with a message.
            synchronized (this) {
                this.chat.addText(lines, PostScreen.italicFont, 0, 5);
            }
            // Repaints only when the chat screen is showing and displays this contact's log.
            if (app.ui.display.getScreen() == app.ui.chatScreen && app.ui.chatScreen.getText() == this.chat) {
                app.ui.chatScreen.requestRepaint();
            }
        }
    }

    public final byte getStatus() {
        return this.status;
    }

    /**
     * Clears storeFull first, and storeFull ends true only when the store is full. The first save
     * adds a record; later saves overwrite it.
     */
    final void saveRecord() {
        this.storeFull = false;
        RecordStore store = null;
        try {
            byte[] data;
            store = RecordStore.openRecordStore("GGUsers", true);
            // Buffer size is 4 bytes for the number plus the name length plus one; a name of 3
            // characters gives 4 + 4 = 8 bytes.
            int totalLen = 4 + (this.getTexts()[0].length() + 1);
            data = new byte[totalLen];
            LittleEndianBytes.writeInt(data, 0, this.uin);
            String name = this.getTexts()[0];
            StringCodec.writeStringWithCharset(data, 4, name, null);
            if (this.recordId == -1) {
                // The new id is kept so later saves and deleteRecord target the same record.
                this.recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(this.recordId, data, 0, data.length);
            }
        } catch (RecordStoreNotFoundException e) {
            AppController.instance.log(e.toString());
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            this.storeFull = true;
            AppController.instance.log(e.toString());
            e.printStackTrace();
        } catch (RecordStoreException e) {
            AppController.instance.log(e.toString());
            e.printStackTrace();
        } finally {
            // Closing is tried even when opening failed and store is still null; the resulting
            // exception is ignored.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {}
        }
    }

    final void deleteRecord() {
        // A contact that was never saved has nothing to delete; if deletion fails, recordId keeps
        // its value.
        if (this.recordId == -1) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("GGUsers", true);
            store.deleteRecord(this.recordId);
            this.recordId = -1;
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Adds the message to the log, repaints if this log is visible, then archives it with the
     * incoming flag set.
     */
    public final void receiveMessage(String text, long timestamp) {
        this.appendReceived(timestamp, text);
        if (app.ui.display.getScreen() == app.ui.chatScreen && app.ui.chatScreen.getText() == this.chat) {
            app.ui.chatScreen.requestRepaint();
        }
        app.archive.addEntry(timestamp, this.uin, true, text);
    }

    public final void sendMessage(String text, int sequence) {
        // When sendMessage returns false, the entry numbered sequence is updated with status 0.
        if (!app.connection.sendMessage(this.uin, text, sequence)) {
            app.ui.updateEntryStatus(sequence, 0);
        }
    }

    public final int getCount() {
        return this.unreadCount;
    }

    public final void setCount(int count) {
        this.unreadCount = count;
        if (this.listener != null) {
            this.listener.refreshText();
        }
    }

    public final Image getIconImage() {
        // Layer 0 is the plain status image, without the dot overlay added in setStatusFull.
        return this.getIcon().getLayerImage(0);
    }

    public final ImageLayers getStatusIcon() {
        return this.getIcon();
    }

    public final void openChat(Object returnTarget) {
        // The log and return target are set before the screen switch so the chat screen opens on
        // this contact.
        app.ui.chatScreen.setText(this.chat);
        app.ui.chatScreen.setReturnTarget(returnTarget);
        app.ui.display.setScreen(app.ui.chatScreen);
    }

    public final void editPreviousMessage(Object returnTarget) {
        app.ui.chatScreen.setText(this.chat);
        app.ui.chatScreen.setReturnTarget(returnTarget);
        // Opens the editor prefilled with the log's current text; unlike openChat, no setScreen
        // call is made here.
        app.ui.chatScreen.showEditor(this.chat.getText());
    }

    public final String getStatusNote() {
        return this.statusNote;
    }

    /**
     * Adds to the log only, with no repaint or archive entry, unlike receiveMessage.
     */
    public final void addMessage(long timestamp, boolean incoming, String text) {
        if (incoming) {
            this.appendReceived(timestamp, text);
        } else {
            this.appendSent(timestamp, text);
        }
    }

    public final void showChatEnded() {
        String[] lines = ImageResources.wrapLines("Koniec poprzedniej rozmowy", PostScreen.italicFont, app.ui.chatScreen.getWidth() - 10);
        this.chat.addText(lines, PostScreen.italicFont, 0, 5);
    }

    /**
     * Synchronized like appendSent and the status block, so a header and its body stay next to
     * each other in the log. The header is the contact name with the formatted timestamp in
     * parentheses; the body is wrapped to the chat width less 20.
     */
    private synchronized void appendReceived(long timestamp, String text) {
        String header = new StringBuffer(String.valueOf(this.getTexts()[0])).append(":  (")
                .append(AppController.formatTimestamp(timestamp)).append(")").toString();
        this.chat.addText(header, PostScreen.plainFont, 0, 5);
        String[] body = ImageResources.wrapLines(text, PostScreen.labelFont, app.ui.chatScreen.getWidth() - 20);
        this.chat.addText(body, PostScreen.labelFont, 16777215, 15);
    }

    /**
     * Same layout as appendReceived, but with the user's own display name and headerFont; it
     * returns the header label it added.
     */
    public final synchronized TextLabel appendSent(long timestamp, String text) {
        String header = new StringBuffer(String.valueOf(app.ui.settings.getDisplayName())).append(":  (")
                .append(AppController.formatTimestamp(timestamp)).append(")").toString();
        TextLabel headerLabel = new TextLabel(header, PostScreen.plainFont, 0, 5);
        this.chat.add(headerLabel);
        String[] body = ImageResources.wrapLines(text, PostScreen.headerFont, app.ui.chatScreen.getWidth() - 20);
        this.chat.addText(body, PostScreen.headerFont, 16777215, 15);
        return headerLabel;
    }

    public final int hashCode() {
        // The hash is the contact number, so contacts with the same number hash alike.
        return this.uin;
    }

    public final void setListener(ChatListItem item) {
        this.listener = item;
    }

    static MainController getApp() {
        return app;
    }

    static ChatContact self(ChatContact contact) {
        return contact;
    }
}
