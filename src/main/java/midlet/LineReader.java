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
        status = LittleEndianBytes.readByte(data, 0);
        offset++;

        if (1 == data.length) {
            return;
        }

        for (int i = 1; i < data.length; i++) {
            if (data[i] != '\r' && data[i] == '\n') {
                String line;
                if (pending != null) {
                    // CR bywa ostatnim zachowanym bajtem, więc jest kopiowany i pomijany przy odczycie
                    byte[] temp = new byte[pending.length + i - offset];
                    System.arraycopy(pending, 0, temp, 0, pending.length);
                    System.arraycopy(data, offset, temp, pending.length, i - offset);
                    line = StringCodec.readStringWithCharset(temp, 0, temp.length - 1, "Windows-1250");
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
            // fragment bez końca wiersza dopisuje się do bajtów już zachowanych
            int held = (pending != null) ? pending.length : 0;
            byte[] temp = new byte[held + data.length - offset];
            if (pending != null) {
                System.arraycopy(pending, 0, temp, 0, held);
            }
            System.arraycopy(data, offset, temp, held, data.length - offset);
            pending = temp;
        }
    }

    /** Zwraca rekordy z odebranych wierszy. */
    public final ContactRecord[] getLines() {
        ContactRecord[] records = new ContactRecord[lines.size()];

        for (int i = 0; i < records.length; i++) {
            records[i] = (ContactRecord)lines.elementAt(i);
        }

        return records;
    }
}
