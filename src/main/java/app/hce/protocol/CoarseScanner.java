package app.hce.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import errors.BleErrorStatus;

/**
 * Scans with BluetoothAdapter.startLeScan (before Android 5).
 */
class CoarseScanner extends BleScanner {
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onScanResult(rssi, device, scanRecord);
        }
    };

    CoarseScanner(Context context) throws BleErrorStatus {
        super(context);
    }

    @Override
    public void onScanStarted() {
        adapter.startLeScan(scanCallback);
    }

    @Override
    public void onScanStopped() {
        adapter.stopLeScan(scanCallback);
    }
}
