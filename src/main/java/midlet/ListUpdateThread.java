/*
 * Background thread that paints avatars for the list rows now on screen and calls paintBackground
 * on rows that have scrolled out of view. It waits on a private lock until setDirty wakes it, then
 * reads the visible range from the owning form. If that range changed during a pass, it loops
 * again without waiting. Interrupting it while it waits ends run.
 */
package midlet;

final class ListUpdateThread extends Thread {

    /**
     * Monitor that run waits on and setDirty notifies.
     */
    private Object lock;
    /**
     * Inclusive range painted on the previous pass; read only while hasRange is true.
     */
    private int savedStart;
    private int savedEnd;
    private boolean dirty;
    private boolean hasRange;
    private ContactListForm owner;

    private ListUpdateThread(ContactListForm owner, byte x) {
        this.owner = owner;
        lock = new Object();
    }

    public final void run() {
        int tick = 0;
        while (true) {
            // tick 1 means the view moved during the last pass, so the wait is skipped.
            if (tick == 0) {
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException exception) {
                        break;
                    }
                }
            }
            tick = 0;
            // An empty list leaves tick at 0, so the next pass waits again.
            if (owner.app.userList.entries.size() == 0) {
                continue;
            }
            if (!dirty) {
                int start = owner.getScrollOffset();
                int end = owner.getLastVisibleIndex();
                for (int i = start; i <= end; i++) {
                    ((NearbyUser) owner.app.userList.entries.elementAt(i)).paintAvatar();
                    owner.requestRepaint();
                }

                // Only old rows that left the view are cleared: previous 0..5 and now 3..8 gives
                // rows 0..2; previous 3..8 and now 0..5 gives rows 6..8; previous 0..2 and now
                // 5..7 clears all of 0..2.
                if (hasRange) {
                    if (start > savedEnd || end < savedStart) {
                        for (int i = savedStart; i <= savedEnd; i++) {
                            ((NearbyUser) owner.app.userList.entries.elementAt(i)).paintBackground();
                        }
                    } else if (start > savedStart && start <= savedEnd) {
                        for (int i = savedStart; i < start; i++) {
                            ((NearbyUser) owner.app.userList.entries.elementAt(i)).paintBackground();
                        }
                    } else if (savedStart > start && savedStart <= end) {
                        for (int i = (end + 1); i <= savedEnd; i++) {
                            ((NearbyUser) owner.app.userList.entries.elementAt(i)).paintBackground();
                        }
                    }
                }
                hasRange = true;
                savedStart = start;
                savedEnd = end;
            }
            // Clears every remembered row and drops the range, so the next pass starts fresh.
            if (dirty) {
                for (int i = savedStart; i <= savedEnd; i++) {
                    ((NearbyUser) owner.app.userList.entries.elementAt(i)).paintBackground();
                }
                dirty = false;
                hasRange = false;
                continue;
            }
            if (savedStart != owner.getScrollOffset() || savedEnd != owner.getLastVisibleIndex()) {
                tick = 1;
            }
        }
    }

    public final void setDirty(boolean dirty) {
        // The flag is written before notify so the woken thread sees it.
        this.dirty = dirty;
        synchronized (lock)
        {
            lock.notify();
        }
    }

    ListUpdateThread(ContactListForm owner)
    {
        this(owner, (byte) 0);
    }
}
