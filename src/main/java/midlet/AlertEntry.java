/*
 * Bundles one alert with its title, the AlertListener meant for its commands, and a blocking flag,
 * all as package-visible fields set once by the constructor.
 */
package midlet;

import javax.microedition.lcdui.Alert;

/**
 * Pozycja kolejki AlertQueue.
 */
final class AlertEntry {
    String title;
    Alert alert;
    AlertListener listener;
    boolean blocking;

    AlertEntry(String title, Alert alert, AlertListener listener, boolean blocking) {
        this.title = title;
        this.alert = alert;
        this.listener = listener;
        this.blocking = blocking;
    }
}
