// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands reader connection events to the registered listeners. There is no reader here: tapAtReader is the
 * phone held at the reader of a door, which a host program calls.
 */
public class ReaderConnectionCallback {
    private static final Set<ReaderConnectionCallback> REGISTERED = new CopyOnWriteArraySet<>();

    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
        REGISTERED.add(this);
    }

    public void unregisterReceiver() {
        this.listener = null;
        REGISTERED.remove(this);
    }

    /**
     * The reader of that door reads this phone's keys: it unlocks when one of them is for the door, and the
     * connection closes with the reader's status payload (format 1, battery good, unlocked or not, the
     * reason: 7 staff card opening, or 4 no access to this room, then the door id, big-endian).
     */
    public static void tapAtReader(long doorId) {
        List<MobileKey> keys = new ArrayList<>();
        try {
            keys = MobileKeysApi.getInstance().getMobileKeys().listMobileKeys();
        } catch (MobileKeysException notSetUp) {
            // no keys
        }
        boolean opens = false;
        for (MobileKey key : keys) {
            opens |= key.getDoorId() == doorId;
        }
        final OpeningResult result = new OpeningResult(new byte[]{1, 0, (byte) (opens ? 1 : 0), (byte) (opens ? 7 : 4),
                (byte) (doorId >> 24), (byte) (doorId >> 16), (byte) (doorId >> 8), (byte) doorId});
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ReaderConnectionCallback callback : REGISTERED) {
                    if (callback.listener != null) {
                        callback.listener.onReaderConnectionClosed(new Reader(), result);
                    }
                }
            }
        });
    }
}
