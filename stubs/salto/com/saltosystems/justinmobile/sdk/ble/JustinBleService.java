// Stand-in for the lock SDK's BLE service (no public artifact): only what app/hce/protocol calls.
// There is no Bluetooth radio here: the service talks to the lock stand-in (lock.DoorLock) in reach
// and sends the GATT broadcasts a real link would, one main-loop turn later.
package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import app.hce.protocol.ByteUtils;
import lock.DoorLock;

/**
 * Stands in for a BLE link by handing each GATT call to the DoorLock that DoorLock.at finds for
 * the address. It then posts the matching broadcasts to this app's package on the main looper, so
 * receivers get them one turn later. Calls made before connect, or after disconnect, return false.
 */
public class JustinBleService extends Service {
    private static final String PREFIX = "com.saltosystems.bluetooth.";

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DoorLock lock;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    public boolean connect(String address) {
        lock = DoorLock.at(address);
        if (lock == null) {
            return false;
        }
        lock.connect();
        broadcast("ACTION_GATT_CONNECTED", null);
        broadcast("ACTION_GATT_SERVICES_DISCOVERED", null);
        return true;
    }

    public void disconnect() {
        if (lock != null) {
            lock = null;
            broadcast("ACTION_GATT_DISCONNECTED", null);
        }
    }

    public void close() {
        lock = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return lock == null ? null : Collections.singletonList(lock.getService());
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (lock == null || characteristic == null) {
            return false;
        }
        // No descriptor is written here; the broadcast alone reports success.
        broadcast("ACTION_GATT_WROTE_DESCRIPTOR", null);
        return true;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (lock == null || characteristic == null) {
            return false;
        }
        broadcast("ACTION_DATA_AVAILABLE", ByteUtils.toHex(lock.read(characteristic.getUuid())));
        return true;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (lock == null || characteristic == null) {
            return false;
        }
        byte[] indication = lock.write(characteristic.getUuid(), characteristic.getValue());
        broadcast("ACTION_DATA_WRITE_FINISHED", null);
        if (indication != null) {
            broadcast("ACTION_DATA_AVAILABLE", ByteUtils.toHex(indication));
        }
        return true;
    }

    private void broadcast(final String action, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PREFIX + action).setPackage(getPackageName());
                if (data != null) {
                    intent.putExtra(PREFIX + "EXTRA_DATA", data);
                }
                sendBroadcast(intent);
            }
        });
    }
}
