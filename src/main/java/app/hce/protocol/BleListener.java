package app.hce.protocol;

/**
 * What a lock protocol tells the connection that runs it.
 */
public interface BleListener {
    /** The protocol got the lock's answer; the connection stops listening to the link. */
    void onFinished();
}
