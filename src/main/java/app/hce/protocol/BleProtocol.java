package app.hce.protocol;

import keys.Key;

/**
 * A version of the lock protocol, run once the connection knows the lock's version.
 */
public interface BleProtocol {
    void start(Key key);

    /** True from start until the lock's answer arrived. */
    boolean isActive();
}
