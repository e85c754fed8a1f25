/*
 * Supplies a key, and returns a key paired with a boolean for a version string.
 */
package app.hce.protocol;

import android.util.Pair;

import keys.Key;

public interface KeyProvider {
    Key getKey();

    Pair<Key, Boolean> checkKey(String versionInfo);
}
