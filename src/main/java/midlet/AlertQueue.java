/*
 * Shows alerts one at a time. Each enqueue call wraps an Alert in an AlertEntry at the back of a
 * Vector, and only the entry at index 0 is ever put on screen. When the queue goes from empty to
 * one entry, the current screen is saved, and callSerially defers the switch to run, which shows
 * the head alert. commandAction removes the head, then shows the next entry or restores the saved
 * screen when none is left, and only then passes the command to the entry's listener.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AlertQueue
implements Runnable,
CommandListener,
AlertListener {

    /**
     * Pending entries in arrival order; index 0 is the alert being shown.
     */
    private Vector queue;
    private AppController app;
    /**
     * Screen that was showing when the queue became non-empty; it is restored and cleared when the
     * last entry is dismissed.
     */
    private Object savedScreen;


    public AlertQueue(AppController app) {
        this.app = app;
        this.queue = new Vector();
    }

    public final void enqueue(AlertDialog dialog) {
        // The visible title comes from the module byte through titleFor; dialog.title only goes
        // into the entry and is handed back to the listener with the chosen command.
        Alert alert = new Alert(AlertQueue.titleFor(dialog.module), dialog.message, null, dialog.type);
        if (dialog.modal) {
            // The alert stays until a command is chosen.
            alert.setTimeout(Alert.FOREVER);
        }
        alert.setCommandListener(this);
        for (int i = 0; i < dialog.commands.size(); ++i) {
            alert.addCommand((Command)dialog.commands.elementAt(i));
        }
        // Entries are queued as non-blocking, so commandAction does not notify on them.
        this.queue.addElement(new AlertEntry(dialog.title, alert, dialog.listener, false));
        // Only the first entry triggers display; later ones wait until commandAction advances the
        // queue.
        this.showIfFirst();
    }

    public final void enqueueYesNo(AlertDialog dialog) {
        Alert alert = new Alert(titleFor(dialog.module), dialog.message, null, dialog.type);
        if (dialog.modal) {
            alert.setTimeout(Alert.FOREVER);
        }
        alert.setCommandListener(this);
        alert.addCommand(AlertDialog.yesCommand);
        alert.addCommand(AlertDialog.noCommand);
        AlertEntry entry = new AlertEntry(dialog.title, alert, dialog.listener, false);
        this.queue.addElement(entry);
        this.showIfFirst();
    }

    public final void showAlert(String message, AlertType type) {
        AlertDialog dialog = new AlertDialog(message);
        dialog.setType(type);
        this.enqueue(dialog);
    }

    public final void showAlertNoTimeout(String message, boolean blocking, AlertType type) {
        AlertDialog dialog = new AlertDialog(message);
        // Modal means no timeout, so this alert stays until a command is chosen.
        dialog.setModal(true);
        dialog.setType(type);
        this.enqueue(dialog);
    }

    private void showIfFirst() {
        // Any size other than one means an alert is already on screen or nothing is queued, so the
        // screen is neither saved nor changed.
        if (this.queue.size() != 1) {
            return;
        }
        this.savedScreen = this.app.display.getScreen();
        this.showCurrent();
    }

    private void showCurrent() {
        if (this.queue.size() == 0) {
            return;
        }
        // Puts the saved screen back first; callSerially then runs run on the UI thread after
        // pending events, and run replaces that screen with the head alert.
        this.app.display.setScreen(this.savedScreen);
        this.app.display.display.callSerially(this);
    }

    public final void commandAction(Command command, Displayable alert) {
        if (this.queue.size() == 0) {
            return;
        }
        AlertEntry topEntry = (AlertEntry)this.queue.elementAt(0);
        // A thread waiting on a blocking entry's monitor is woken before the entry leaves the
        // queue.
        if (topEntry.blocking) {
            synchronized (topEntry) {
                topEntry.notify();
            }
        }
        this.queue.removeElementAt(0);
        if (this.queue.size() == 0) {
            this.app.display.setScreen(this.savedScreen);
            this.savedScreen = null;
        } else {
            this.showCurrent();
        }
        // The listener runs after the queue has moved on, so an alert it enqueues lands behind any
        // entries still waiting.
        if (topEntry.listener != null) {
            topEntry.listener.handleCommand(topEntry.title, command);
        }
    }

    /**
     * Unknown modules get the plain title.
     */
    private static String titleFor(byte module) {
        String title = "Inspiro";
        // Only the exact values 1, 2, 4 and 16 change the title; a combined value such as 3 keeps
        // the default.
        switch (module) {
            case 1: {
                title = "Inspiro - Otoczenie";
                break;
            }
            case 2: {
                title = "Inspiro - Znajomi";
                break;
            }
            case 4: {
                title = "Inspiro - Flirt";
                break;
            }
            case 16: {
                title = "Inspiro - SzybkaRandka";
            }
        }
        return title;
    }

    public final void run() {
        // Shows whichever entry is at the head when the UI thread gets to this call.
        AlertEntry entry = (AlertEntry)this.queue.elementAt(0);
        this.app.display.setScreen(entry.alert);
    }

    public final void handleCommand(String title, Command command) {
        // AlertListener callback: wakes one thread waiting on this queue's own monitor; the title
        // and command are not looked at.
        synchronized (this) {
            this.notify();
        }
    }
}
