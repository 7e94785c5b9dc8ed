package midlet;

import java.util.Vector;

/** Klasa obsługująca odbieranie wierszy z tekstem, rozdzielonych znakiem nowego wiersza */
public final class LineReader {
    /** Status */
    byte status;

    /** Ostatnia, niedokończona linia */
    private byte[] pending;

    /** Done lines */
    private Vector lines = new Vector();

      /** Przetwarza kolejny fragment danych: pierwszy bajt to status,
       * dalej wiersze zakończone CR LF.
       * @param data odebrane dane
       * @param offset offset w danych */
    final void feed(byte[] data, int offset) {
        status = ByteCodec2.readByte(data, 0);
        offset++;

        if (1 == data.length) {
            return;
        }

        for (int i = 1; i < data.length; i++) {
            if (data[i] != '\r' && data[i] == '\n') {
                String line;
                if (pending != null) {
                    byte[] temp = new byte[pending.length + i - offset - 1];
                    System.arraycopy(pending, 0, temp, 0, pending.length);
                    System.arraycopy(data, offset, temp, pending.length, i - offset - 1);
                    line = StringCodec.readStringWithCharset(temp, 0, 0, "Windows-1250");
                    pending = null;
                } else {
                    line = StringCodec.readStringWithCharset(data, offset, i - offset - 1, "Windows-1250");
                }
                offset = i + 1;
                try {
                    lines.addElement(new ContactRecord(line));
                } catch (IllegalArgumentException e) {
                    // niepoprawny wiersz jest pomijany
                }
            }
        }

        if (offset < data.length) {
            pending = new byte[data.length - offset];
            System.arraycopy(data, offset, pending, 0, pending.length);
        }
    }

    /** Zwraca rekordy z odebranych wierszy. */
    public final ContactRecord[] getLines() {
        ContactRecord[] strTab = new ContactRecord[lines.size()];

        for (int i = 0; i < strTab.length; i++) {
            strTab[i] = (ContactRecord)lines.elementAt(i);
        }

        return strTab;
    }
}
