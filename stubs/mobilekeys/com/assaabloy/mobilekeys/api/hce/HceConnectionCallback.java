// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;

/**
 * Hands HCE session events to the registered listener. The stand-in runs no HCE session, so no event
 * arrives.
 */
public class HceConnectionCallback {
    private HceConnectionListener listener;

    public HceConnectionCallback(Context context) {
    }

    public void registerReceiver(HceConnectionListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        this.listener = null;
    }
}
