// Stand-in for the lock SDK's HCE configuration (no public artifact): what app/hce/protocol calls
// and the setters the app uses.
package com.saltosystems.justinmobile.sdk.hce;

import app.hce.protocol.ResultCallback;
import keys.Key;

public class HceSdkConfig {

    /** Finds the key a reader asks for by its name. */
    public interface KeyRetriever {
        Key getKey(String keyName);
    }

    private static volatile KeyRetriever keyRetriever;
    private static volatile ResultCallback resultCallback;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    public static ResultCallback getResultCallback() {
        return resultCallback;
    }

    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }
}
