package app.hce.protocol;

import android.util.Pair;

import keys.Key;

/**
 * Hands the stack the key a reader asks for by name, with whether it may be read and written.
 */
public interface KeyProvider2 {
    Pair<Key, Boolean> checkKey(String keyName);
}
