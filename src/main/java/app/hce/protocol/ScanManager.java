package app.hce.protocol;

import android.content.Context;

import errors.BleErrorStatus;

/**
 * Provides means to scan for a BLE device/advertisement
 *
 *
 */
public class ScanManager {

    private BleScanner scanner;
    private Context context;

    public ScanManager(Context context) {
        this.context = context;
    }

    /**
     * Clear the scan results.
     */
    public void clearResults() {
        // Has no effect before the first startScan.
        if (scanner != null) {
            scanner.reset();
        }
    }

    /**
     * Start scanning for a BLE device
     *
     * @param timeoutMS the timeout in milliseconds after that the scanner times out.
     *                  In case of a timeout a null will be delivered with the callback (onResult)
     * @param callback the callback to be called as soon as a BLE devices was found.
     * @throws BleErrorStatus in case something occurred
     */
    public void startScan(int timeoutMS, ScanCallback callback) throws BleErrorStatus {
        // A new scanner is built on every call. If construction throws, the field keeps its
        // previous value.
        stopScan();
        this.scanner = FeatureCheck.isAvailable()
                ? new FineScanner(context)
                : new CoarseScanner(context);
        this.scanner.startScanning(timeoutMS, callback);
    }

    /**
     * Stops a scan
     */
    public void stopScan() {
        // Has no effect before the first startScan.
        if (scanner != null) {
            scanner.stop();
        }
    }

    /**
     * Callback interface to receive the best BLE device
     */
    public interface ScanCallback {

        /**
         * Called as soon as a BLE device was detected.
         * In case of a timeout null will be delivered.
         *
         * @param deviceInfo the BLE device information
         */
        void onResult(BleDeviceInfo deviceInfo);
    }
}
