package app.hce.protocol;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import errors.BleErrorStatus;

/**
 * Scans with BluetoothLeScanner (Android 5 and later).
 */
class FineScanner extends BleScanner {
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            FineScanner.this.onScanResult(result.getRssi(), result.getDevice(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    FineScanner(Context context) throws BleErrorStatus {
        super(context);
    }

    @Override
    public void onScanStarted() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    public void onScanStopped() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
