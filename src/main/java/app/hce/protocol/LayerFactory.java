/*
 * Picks and caches one ConnectionCallback for each advertisement kind: a null or already connected
 * device maps to a LockConnectionHandler, and any other device maps to a BleProtocolConnector.
 * putIfAbsent keeps the first instance stored for each kind, so later calls reuse it and only hand
 * the new device to onDeviceFound.
 */
package app.hce.protocol;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.concurrent.ConcurrentHashMap;

public class LayerFactory {

    private enum AdvertisementType {
        LEGACY, BLUENET
    }
    /**
     * Shared by all callers; holds at most one callback for each AdvertisementType.
     */
    private static ConcurrentHashMap<AdvertisementType, ConnectionCallback> layers = new ConcurrentHashMap<>();

    public static ConnectionCallback createLayer(Context context, JustinBleService service, BleDeviceInfo device) {
        AdvertisementType type;

        Logger log = LoggerFactory.getLogger(LayerFactory.class);
        if (device == null || device.isConnected()) {
            log.logInfo("BLUEnet advertisement");
            type = AdvertisementType.BLUENET;

            // The handler is constructed on every call, but it is stored only if no BLUENET entry
            // exists yet.
            layers.putIfAbsent(type, new LockConnectionHandler(context, service, device));
        } else {
            log.logInfo("Legacy advertisement");
            type = AdvertisementType.LEGACY;

            layers.putIfAbsent(type, new BleProtocolConnector(context, service, device));
        }

        // Always non-null here, since one of the putIfAbsent calls above has just run for this
        // type.
        ConnectionCallback result = layers.get(type);
        result.onDeviceFound(device);
        return result;
    }
}
