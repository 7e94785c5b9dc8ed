package midlet;

import java.util.Vector;

/**
 * count tracks how many conversations have a nonzero count; each change is pushed to
 * owner.showScreen.
 */
public final class RecentList {

    public RecentList(AppController control) {
        owner = control;
        entries = new Vector();
    }

    /**
     * Clears b's count and moves it just ahead of the first entry whose count is zero. If no entry
     * has zero, it goes to the end.
     */
    public final void setCurrent(ContactView b) {
        current = b;
        if (b == null) {
            return;
        }
        if (b.getCount() > 0) {
            count--;
            owner.showUnreadCount(count);
        }
        b.setCount(0);
        ChatListItem ce = findEntry(b);
        if (ce == null) {
            ce = new ChatListItem(b);
        }
        entries.removeElement(ce);
        int i = 0;
        for (; i < entries.size(); i++) {
            if (((ChatListItem) entries.elementAt(i)).conversation.getCount() == 0) {
                break;
            }
        }

        entries.insertElementAt(ce, i);
    }

    /**
     * Ignored for the current conversation; otherwise raises its count and moves it to the front.
     */
    public final void retain(ContactView b) {
        if (b == current) {
            return;
        }
        if (b.getCount() == 0) {
            count++;
            owner.showUnreadCount(count);
        }
        b.setCount(b.getCount() + 1);
        moveToFront(b);
    }

    public final void moveToFront(ContactView b) {
        ChatListItem ce = findEntry(b);
        if (ce == null) {
            ce = new ChatListItem(b);
        }
        entries.removeElement(ce);
        entries.insertElementAt(ce, 0);
    }

    public final int getCount() {
        return count;
    }

    /**
     * Does nothing while count is 0, and a null message falls back to mainScreen.
     */
    public final void sendToFront(Object message) {
        if (count == 0) {
            return;
        }
        if (message == null) {
            message = owner.mainScreen;
        }
        ChatListItem ce = (ChatListItem) entries.elementAt(0);
        ce.conversation.setData(message);
    }

    public final Vector getEntries() {
        return entries;
    }

    private ChatListItem findEntry(ContactView b) {
        for (int i = 0; i < entries.size(); i++) {
            ChatListItem ce = (ChatListItem) entries.elementAt(i);
            if (ce.conversation == b) {
                return ce;
            }
        }

        return null;
    }
    private Vector entries;
    private int count;
    private AppController owner;
    private ContactView current;
}
