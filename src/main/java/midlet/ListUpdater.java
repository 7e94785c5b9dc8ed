/*
 * Background thread that repaints the rows of a RosterMenu whenever wake is called. Each pass
 * paints the avatars of the visible rows and restores the background of rows that have left the
 * view. from and to keep the last visible range between passes. A dirty wake instead restores the
 * backgrounds of that remembered range. An empty roster ends the pass at once.
 */
package midlet;

import java.util.Vector;

final class ListUpdater extends Thread {

    private Object lock;
    private RosterMenu menu;
    /**
     * True once a pass has recorded from and to, so the next pass can compare the old and new
     * ranges.
     */
    private boolean scrolled;
    private boolean dirty;
    private int from;
    private int to;

    ListUpdater(RosterMenu menu) {
        this.menu = menu;
        lock = new Object();
    }

    public final void run() {
        boolean yield = false;
        while (true) {
            if (!yield) {
                synchronized (lock) {
                    try {
                        // An interrupt while waiting ends the thread.
                        lock.wait();
                    } catch (final InterruptedException ie) {
                        break;
                    }
                }
            } else {
                yield = false;
            }

            final Vector dataModel = menu.app.roster.getModel();

            if (dataModel.size() == 0) {
                continue;
            }

            if (!dirty) {
                final int start = menu.getScrollOffset();
                final int end = menu.getLastVisibleIndex();
                for (int i = start; i <= end; i++) {
                    ((NearbyUser) dataModel.elementAt(i)).paintAvatar();
                    menu.requestRepaint();
                }

                if (scrolled) {
                    // Compares the old range from..to with the new range start..end. If they are
                    // disjoint, every old row has left the view. If start lies inside the old
                    // range, the list moved down and rows from..start-1 left. If from lies inside
                    // the new range, it moved up and rows end+1..to left. For old 0..4 and new
                    // 2..6, rows 0 and 1 get their backgrounds back.
                    if (start > to || end < from) {
                        for (int i = from; i <= to; i++) {
                            ((NearbyUser) dataModel.elementAt(i)).paintBackground();
                        }
                    } else if (start > from && start <= to) {
                        for (int i = from; i < start; i++) {
                            ((NearbyUser) dataModel.elementAt(i)).paintBackground();
                        }
                    } else if (from > start && from <= end) {
                        for (int i = end + 1; i <= to; i++) {
                            ((NearbyUser) dataModel.elementAt(i)).paintBackground();
                        }
                    }
                }

                scrolled = true;
                from = start;
                to = end;
            }

            // Resets scrolled as well, so the next pass does not compare ranges.
            if (dirty) {
                for (int i = from; i <= to; i++) {
                    ((NearbyUser) dataModel.elementAt(i)).paintBackground();
                }
                dirty = false;
                scrolled = false;
            } else if (from != menu.getScrollOffset() || to != menu.getLastVisibleIndex()) {
                // The view moved during this pass, so the loop runs again without waiting.
                yield = true;
            }
        }
    }

    /**
     * The flag is set before notify, and the thread reads it on its next pass.
     */
    public final void wake(final boolean dirty) {
        this.dirty = dirty;
        synchronized (lock) {
            lock.notify();
        }
    }

}
