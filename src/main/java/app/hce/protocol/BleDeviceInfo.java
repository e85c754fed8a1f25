/*
 * Holds a discovered Bluetooth device with its signal strength and an optional connection, and
 * reports whether the device can be used.
 */
package app.hce.protocol;

import android.bluetooth.BluetoothDevice;

/**
 * This class contains all the information of a discovered device.
 */
public class BleDeviceInfo {
    private final BluetoothDevice device;
    private final Integer rssi;
    private BleConnection connectionState;

    public BleDeviceInfo(BluetoothDevice device, int rssi, BleConnection connectionState) {
        this.device = device;
        this.rssi = rssi;
        this.connectionState = connectionState;
    }

    public Integer getRssi() {
        return rssi;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * A device with no live connection counts as available; a connected one needs connection state
     * 1 or 2 and a ready protocol.
     */
    public boolean isAvailable() {
        if (isConnected()){
            return (connectionState.getState() == 1 || connectionState.getState() == 2)
                    && connectionState.getProtocol().isReady();
        } else {
            return true;
        }
    }

    public String getName() { return device.getName(); }

    public boolean isConnected(){
        // A null connection state means not connected.
        return connectionState != null && connectionState.isConnected();
    }
}
