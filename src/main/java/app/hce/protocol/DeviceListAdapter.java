/*
 * Keeps a list of BLE devices that is free of duplicates by address and can be sorted with a
 * caller-supplied comparator. The list is exposed through the BaseAdapter methods. Both
 * getItemType and getItemId return the device's RSSI rather than a position-based value.
 */
package app.hce.protocol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Manejo interno del listado de dispositivos
 */

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Insertion order is kept until sortItems reorders it in place; positions used by
     * getEntry/getItem refer to the current order.
     */
    private ArrayList<BleDeviceInfo> devices;

    public DeviceListAdapter() {
        super();
        devices = new ArrayList<>();
    }

    public int getItemType(int position) {
        return getEntry(position).getRssi();
    }

    public BleDeviceInfo getEntry(final int position) {
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
    }

    public void sortItems(Comparator<BleDeviceInfo> comparator) {
        Collections.sort(devices, comparator);
    }

    /**
     * Linear scan comparing addresses with equals, so a second device with an address already
     * listed is ignored and the first entry (with its original RSSI) stays.
     */
    public void addUnique(final BleDeviceInfo device) {
        boolean found = false;
        for (BleDeviceInfo dev : devices) {
            if (dev.getAddress().equals(device.getAddress())) {
                found = true;
                break;
            }
        }
        if (!found)
            devices.add(device);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return devices.get(i).getRssi();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;

    }
}
