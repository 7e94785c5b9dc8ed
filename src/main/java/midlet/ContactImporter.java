/*
 * Imports the contact list on its own thread, between a progress alert and a result dialog. run
 * shows an indefinite progress alert and asks the connection for the user list. It then blocks on
 * this object's monitor until setContacts stores the records and calls notify. Each record with a
 * nonzero uin is passed to gg.contacts.getOrCreate, and any returned contact with storeFull set
 * marks a partial failure. Finally run restores the screen that was showing before and queues a
 * modal dialog: an error on an exception or out-of-memory, otherwise a confirmation whose wording
 * depends on partial failure.
 */
package midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

public final class ContactImporter implements Runnable {
    private MainController gg;
    private ContactRecord[] contacts;
    private boolean partialFailure;
    
    /**
     * Reads the shared AppController instance, so that instance and its module must exist before
     * an importer is constructed.
     */
    public ContactImporter() {
        gg = AppController.instance.ggModule;
    }
    
    public final void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        // Saved so that it can be put back once saving finishes, whatever the outcome.
        Object previous = gg.ui.display.getScreen();
        Alert alert = new Alert("Inspiro", "Trwa importowanie listy kontaktów...", null, AlertType.CONFIRMATION);
        // The very long timeout keeps the progress alert up through the whole request and save; it
        // is ended explicitly further down.
        alert.setTimeout(100000000);
        try {
            alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        } catch (IllegalArgumentException ex) {
            // MicroEmulator 2.0.4 refuses every indicator: its Gauge never unlocks its preferred size
        }
        gg.ui.display.setScreen(alert);
        // The reply comes back on another thread through setContacts, which wakes the wait below.
        gg.connection.requestUserList();
        // waits until the contact list is delivered through setContacts
        synchronized (this) {
            try {
                // the list may already have come while the request was being sent
                if (contacts == null)
                    this.wait();
            } catch (InterruptedException e) {
                // An interrupt ends run here, without restoring the saved screen and without
                // queuing a result dialog.
                return;
            }
        }
        alert.setString("Trwa zapisywanie listy kontaktów...");
        
        String message = null;
        AlertType alertType = AlertType.ERROR;
        try {
            for (int idx = 0; idx < contacts.length; idx++) {
                ContactRecord rec = contacts[idx];
                // A record with uin 0 is skipped and creates no contact.
                if (rec.uin == 0)
                    continue;
                if (rec.caption == null)
                    rec.caption = String.valueOf(rec.uin);
                // A record with uin 1234 and no caption is stored under the caption "1234"; a full
                // store only sets the flag, and the loop goes on with the remaining records.
                ChatContact contact = gg.contacts.getOrCreate(rec.uin, rec.caption);
                if (contact.storeFull)
                    partialFailure = true;
            }
        } catch (Exception e) {
            message = "Wystąpił błąd podczas przesyłania danych: " + e.toString();
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            message = "Za mało pamięci, aby zakończyć operację!";
        }
        
        // Shortening the timeout and then switching back to the saved screen both end the progress
        // alert.
        alert.setTimeout(1);
        gg.ui.display.setScreen(previous); // MicroEmulator does not re-arm a shown Alert's timer on setTimeout
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null message means neither catch ran, so the type becomes a confirmation and
        // partialFailure picks the text.
        if (message == null) {
            if (partialFailure) {
                message = "Za mało pamięci, aby zapisać wszystkie kontakty. Niektóre kontakty nie będą widoczne po następnym uruchomieniu Inspiro.";
            } else {
                message = "Lista kontaktów zaimportowana pomyślnie.";
            }
            alertType = AlertType.CONFIRMATION;
        }
        
        AlertDialog infoAlert = new AlertDialog(message);
        infoAlert.setType(alertType);
        infoAlert.setModal(true);
        gg.ui.alertManager.enqueue(infoAlert);
    }

    public final void setContacts(ContactRecord[] contactRecords) {
        // Assigned before the lock is taken; run tests contacts for null under the same lock, so a
        // list that arrives before run waits is still seen and no wait happens.
        this.contacts = contactRecords;
        synchronized (this) {
            this.notify();
        }
    }
}
