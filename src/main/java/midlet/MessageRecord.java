package midlet;

/**
 * One archived message: its time, the contact's number, its direction, its text and its record id.
 */
final class MessageRecord
{
    long time;
    int uin;
    boolean incoming;
    String text;
    int recordId;

    MessageRecord(long time, int uin, boolean incoming, String text, int recordId)
    {
        this.time = time;
        this.uin = uin;
        this.incoming = incoming;
        this.text = text;
        this.recordId = recordId;
    }
}
