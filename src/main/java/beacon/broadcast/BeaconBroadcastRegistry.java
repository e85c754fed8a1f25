/*
 * Holds one process-wide instance keeping the first Context passed in and a register counter that
 * register increments and unregister decrements.
 */
package beacon.broadcast;

import android.content.Context;

import org.altbeacon.beacon.logging.LogManager;

public class BeaconBroadcastRegistry {
    private static BeaconBroadcastRegistry instance;
    private Context context;
    int registerCount = 0;

    private BeaconBroadcastRegistry(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later contexts are ignored.
     */
    public static synchronized BeaconBroadcastRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconBroadcastRegistry(context);
        }

        return instance;
    }

    public void register() {
        registerCount++;
        LogManager.d("BeaconLocalBroadcastProcessor", "Register calls: global=" + registerCount);
        this.unregister();
    }

    public void unregister() {
        registerCount--;
    }
}
