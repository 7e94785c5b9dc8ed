package midlet;

/**
 * Receiver for text messages, events, records, playback and results; implementers must supply
 * every method.
 */
public interface EventSink {

    public abstract void onMessage(String s);

    public abstract void onWarning(String s);

    public abstract void onError(String s);

    public abstract void onDebug(String s);

    public abstract void onEvent(String s, String s1, long l, String s2);

    public abstract void onRecord(String s, String s1, String s2, String s3);

    public abstract void onClear();

    public abstract void onPlay(String s, String s1, String s2);

    public abstract void onNotice(String s);

    public abstract void onFailure(String s);

    public abstract void onResult(boolean flag, String s, int i);
}
