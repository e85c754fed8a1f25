package app.hce.protocol;

import keys.Key;

/**
 * A ResultCallback that also hears when a reader used another key than the one selected.
 */
public interface KeyUsageCallback extends ResultCallback {
    void onOtherKeyUsed(Key key, String keyName);
}
