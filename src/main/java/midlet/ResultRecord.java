/*
 * Plain holder of a timestamped text entry: its key, name, incoming flag, text and the record id
 * it belongs to.
 */
package midlet;

final class ResultRecord
{
    long time;
    String key;
    String name;
    boolean incoming;
    String text;
    int recordId;

    ResultRecord(long time, String key, String name, boolean incoming, byte priority, String text, int recordId)
    {
        this.time = time;
        this.key = key;
        this.name = name;
        this.incoming = incoming;
        this.text = text;
        this.recordId = recordId;
    }
}
