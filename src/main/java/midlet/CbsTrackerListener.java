/*
 * Listens for cell broadcast text messages on the cbs: URL with port 50 and passes each new text,
 * upper-cased, to a TextListener. Each arrival notification starts a thread that receives one
 * message. A text equal to the previous one is dropped. Errors while opening the connection or
 * receiving are logged and not rethrown.
 */
package midlet;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class CbsTrackerListener implements Runnable, MessageListener {

    private AppController app = AppController.instance;
    private TextListener listener;
    MessageConnection connection;
    private String lastMessage;

    public CbsTrackerListener(TextListener listener) {
        if (listener == null) {
            throw new NullPointerException("CbsTrackerListener cannot be null");
        }
        this.listener = listener;
        try {
            connection = (MessageConnection) Connector.open("cbs://:50",Connector.READ);
            connection.setMessageListener(this);

        } catch (Exception ex) {
            app.log("CbsTracker() Exc:" + ex.toString());
            ex.printStackTrace();
        }
    }

    public final void notifyIncomingMessage(MessageConnection conn) {
        new Thread(this).start();
    }

    public final void run() {
        try {
            Message message = connection.receive();
            if (message instanceof TextMessage) {
                String txt = ((TextMessage) message).getPayloadText().toUpperCase();
                // Synchronized because each notification starts its own thread; the compare and
                // the store must happen together, or two copies of the same text could both get
                // through.
                synchronized (this) {
                    if (txt.equals(lastMessage)) return;
                    lastMessage = txt;
                }
                listener.onText(txt);
            }
        } catch (Exception ex) {
            app.log("CbsTracker.run() exc:" + ex.toString());
            ex.printStackTrace();
        }
    }
}
