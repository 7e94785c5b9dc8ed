package midlet;

import java.util.Vector;

/**
 * unreadCount tracks how many conversations have a nonzero count; each change is pushed to
 * app.showUnreadCount.
 */
public final class RecentList {

    public RecentList(AppController control) {
        app = control;
        entries = new Vector();
    }

    /**
     * Clears the conversation's count and moves it just ahead of the first entry whose count is
     * zero. If no entry has zero, it goes to the end.
     */
    public final void setCurrent(ContactView conversation) {
        current = conversation;
        if (conversation == null) {
            return;
        }
        if (conversation.getCount() > 0) {
            unreadCount--;
            app.showUnreadCount(unreadCount);
        }
        conversation.setCount(0);
        ChatListItem item = findEntry(conversation);
        if (item == null) {
            item = new ChatListItem(conversation);
        }
        entries.removeElement(item);
        int i = 0;
        for (; i < entries.size(); i++) {
            if (((ChatListItem) entries.elementAt(i)).conversation.getCount() == 0) {
                break;
            }
        }

        entries.insertElementAt(item, i);
    }

    /**
     * Ignored for the current conversation; otherwise raises its count and moves it to the front.
     */
    public final void addUnread(ContactView conversation) {
        if (conversation == current) {
            return;
        }
        if (conversation.getCount() == 0) {
            unreadCount++;
            app.showUnreadCount(unreadCount);
        }
        conversation.setCount(conversation.getCount() + 1);
        moveToFront(conversation);
    }

    public final void moveToFront(ContactView conversation) {
        ChatListItem item = findEntry(conversation);
        if (item == null) {
            item = new ChatListItem(conversation);
        }
        entries.removeElement(item);
        entries.insertElementAt(item, 0);
    }

    public final int getCount() {
        return unreadCount;
    }

    /**
     * Does nothing while unreadCount is 0, and a null returnScreen falls back to mainScreen.
     */
    public final void openNewestUnread(Object returnScreen) {
        if (unreadCount == 0) {
            return;
        }
        if (returnScreen == null) {
            returnScreen = app.mainScreen;
        }
        ChatListItem item = (ChatListItem) entries.elementAt(0);
        item.conversation.openChat(returnScreen);
    }

    public final Vector getEntries() {
        return entries;
    }

    private ChatListItem findEntry(ContactView conversation) {
        for (int i = 0; i < entries.size(); i++) {
            ChatListItem item = (ChatListItem) entries.elementAt(i);
            if (item.conversation == conversation) {
                return item;
            }
        }

        return null;
    }
    private Vector entries;
    private int unreadCount;
    private AppController app;
    private ContactView current;
}
