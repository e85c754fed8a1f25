package app.hce.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ble.LegacyDevice;
import errors.BleErrorStatus;

/**
 * Base class for scanning for BLE devices
 *
 */
abstract class BleScanner {
    BluetoothAdapter adapter;
    /**
     * Used only in log text; the actual timeout comes from startScanning.
     */
    private final float scanTimeoutMs = 5000;
    /**
     * Fallback transmit level when the advertisement has no entry under key 10.
     */
    private final int defaultRssi = -8;
    /**
     * Path loss limit in dB; values at or below it count as in range.
     */
    private final float rssiThreshold = 50;
    private final float pollIntervalMs = 500;
    private float maxIterations;
    private int emptyScans;

    private Logger log = LoggerFactory.getLogger(BleScanner.class);
    private Context context;

    private DeviceListAdapter results;
    private Handler handler;

    private ScanManager.ScanCallback callback;

    /**
     * Number of empty polls after which the scan settles for the best device seen: 10 polls of 500
     * ms, about 5 s.
     */
    private float connectThreshold = 10;
    private AtomicBoolean scanning = new AtomicBoolean();
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Only run again while we still want to scan
            if (!scanning.get()) {
                return;
            }

            log.logInfo("CALLED RUNNABLE: " + emptyScans);

            boolean foundDeviceInRange = false;
            for (int i = 0; i < results.getCount(); i++) {
                int rssi = results.getItemType(i);

                if (rssi <= rssiThreshold) {
                    log.logInfo(String.format(Locale.US,"FOUND UNDER THRESHOLD: %d Address: %s", rssi, results.getEntry(i).getAddress()));
                    foundDeviceInRange = true;
                } else {
                    log.logInfo(String.format(Locale.US,"FOUND OVER THRESHOLD: %d Address: %s", rssi, results.getEntry(i).getAddress()));
                }
            }


            // If we found a device in range, report the best one
            if (foundDeviceInRange) {
                finishScan();
            } else {
                emptyScans++;
                // Checked before the timeout. With timeoutMS 3000 (maxIterations 6), the timeout
                // branch is reached first, so devices found above the threshold are discarded and
                // null is reported.
                if (emptyScans >= connectThreshold && results.getCount() > 0) {
                    log.logInfo(String.format(Locale.US,"FOUND peripherals OVER pathloss and connecting to the highest after %dms", (int) scanTimeoutMs));
                    finishScan();
                } else if (emptyScans >= maxIterations) {
                    log.logInfo("NO peripherals FOUND BELOW pathloss");
                    results.clear();
                    // Finish without a result if none found after the full timeout
                    finishScan();
                } else {
                    // Only repost if we want to keep scan and nothing good enough was found
                    handler.postDelayed(scanRunnable, (long) pollIntervalMs);
                }
            }
        }

        private void finishScan() {
            scanning.set(false);
            log.logInfo("Finished Scanning");
            onScanStopped();
            // Inside this runnable, this refers to scanRunnable, so its queued poll is removed.
            handler.removeCallbacks(this);

            if (callback != null) {
                BleDeviceInfo bleDeviceInfo = null;
                if (results != null && results.getCount() > 0) {
                    // Entries are sorted ascending by getRssi, and entry 0, the lowest, is
                    // reported. The result is null when nothing was found.
                    sortResults();
                    bleDeviceInfo = results.getEntry(0);
                }
                callback.onResult(bleDeviceInfo);
            }
        }
    };


    BleScanner(Context context1) throws BleErrorStatus {
        this.context = context1;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // 403 without a Bluetooth manager or adapter, 405 when Bluetooth is off, and 502 when
        // location is required and GPS is off.
        if (manager == null) {
            throw new BleErrorStatus(403);
        }
        adapter = manager.getAdapter();
        if (adapter == null) {
            throw new BleErrorStatus(403);
        }
        if (!adapter.isEnabled()) {
            throw new BleErrorStatus(405);
        }
        if (LocationUtil.requiresLocation(this.context)) {
            if (!isGpsEnabled()) {
                throw new BleErrorStatus(502);
            }
        }
        if (results == null) {
            results = new DeviceListAdapter();
        } else {
            results.clear();
        }
    }

    /**
     * @return true if the GPS is reported as enabled by the {@link LocationManager}
     */
    private boolean isGpsEnabled() {
        boolean enabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                // Any exception from the provider lookup counts as disabled.
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }

        return enabled;
    }

    /**
     * Stop scanning
     */
    private void stopScanning() {
        // Clearing the flag first makes pending polls and queued result posts return without
        // effect. The callback is not invoked on stop.
        scanning.set(false);
        onScanStopped();
        results.clear();
        if (handler != null) {
            handler.removeCallbacks(scanRunnable);
        }
    }

    /**
     * Sorts the results by rssi (ascending)
     * Size has to be > 1 in order to sort
     */
    private void sortResults() {

        if (results != null && results.getCount() > 1) {
            results.sortItems(new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareDevices((BleDeviceInfo) obj1, (BleDeviceInfo) obj2);
                }

                public int compareDevices(BleDeviceInfo bleDeviceInfo1, BleDeviceInfo bleDeviceInfo2) {
                    return bleDeviceInfo1.getRssi().compareTo(bleDeviceInfo2.getRssi());
                }
            });
        }
    }

    /**
     * Scanner subclasses must call this method to support common GATT device scanner features.
     *
     * @param rssi R<font size=1>ECEIVED</font> S<font size=1>IGNAL</font> S<font size=1>TRENGTH</font> I<font size=1>NDICATOR</font>
     * @param device the BLE device informations
     * @param scanRecord the scan record of the BLE device
     */
    void onScanResult(int rssi, final BluetoothDevice device, final byte[] scanRecord) {
        if (!scanning.get()) {
            return;
        }

        // if there's no rssi (value >= 0), just ignore the record
        if (rssi >= 0) {
            return;
        }

        // Check if this is a WR mobile compatible device
        log.logInfo(String.format(Locale.US,"New LE Device: %s @ %d %s", device.getName(), rssi, device.getAddress()));
        final SparseArray advertisingData = AdvertisingParser.parse(scanRecord);
        if (advertisingData.size() == 0) {
            log.logInfo("Scan Record Empty");
        } else {
            log.logInfo("Scan Record: " + advertisingData);
        }

        boolean legacy = false;
        boolean idMatch = false;
        int powerLevel = defaultRssi;
        BleConnection connectionData = null;

        // Check for legacy scan record
        if (advertisingData.get(7) != null) {
            if (Arrays.equals(LegacyDevice.SERVICE_UUID, AdvertisingParser.getData((AdvertisingParser) advertisingData.get(7)))) {
                legacy = true;
                idMatch = true;
                log.logInfo("Found legacy device");
            }
        }

        // Locate the transmit level
        if (advertisingData.get(10) != null) {
            powerLevel = AdvertisingParser.getTxPowerLevel((AdvertisingParser) advertisingData.get(10));
        }

        boolean idMatchWRDH = false;
        boolean isProximity = false;

        // Get manufacturer struct from the scan result
        if (advertisingData.get(255) != null) {
            connectionData = AdvertisingParser.getConnection((AdvertisingParser) advertisingData.get(255));
            if (connectionData != null && connectionData.isManufacturerMatch()) {
                log.logInfo("Found manufacturer data");
                idMatch = true;
                idMatchWRDH = true;

                if (connectionData.isProximity()) {
                    isProximity = true;
                }
            }
        }

        // Get path loss and display occurrence of a device
        final int distance = powerLevel - rssi;

        // Check if WR Proximity device (ignore if > 50 dB pathloss)
        if (!legacy && idMatchWRDH && isProximity && distance > rssiThreshold) {
            log.logInfo("Proximity WR detected, ignoring peripheral");
            idMatch = false;
        }

        if (idMatch && scanning.get()) {

            final BleConnection finalConnectionData = connectionData;
            // Results are changed only on the main looper, while this method may run on another
            // thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BleDeviceInfo bleDeviceInfo = new BleDeviceInfo(device, distance, finalConnectionData);
                    // Checked again because the scan may end before the post runs.
                    if (scanning.get()) {
                        if (bleDeviceInfo.isAvailable()) {
                            BleScanner.this.results.addUnique(bleDeviceInfo);
                            BleScanner.this.results.notifyDataSetChanged();
                            log.logInfo("Added device: " + device.getName());
                        }
                    }
                }
            });
        }

    }

    public void startScanning(int timeoutMS, ScanManager.ScanCallback callback) {
        this.callback = callback;

        if (results != null) {
            results.clear();
        }
        emptyScans = 0;
        // Number of 500 ms polls before giving up, e.g. 5000 ms gives 10.
        maxIterations = timeoutMS / pollIntervalMs;
        handler = new Handler(Looper.getMainLooper());
        // The first poll runs one interval after start.
        handler.postDelayed(scanRunnable, (long) this.pollIntervalMs);

        // Scanning implementation method
        scanning.set(true);
        onScanStarted();
    }

    public void stop() {
        stopScanning();
    }

    public void reset() {
        // Replaces the list rather than clearing it; result posts still queued add to the new
        // list.
        results = new DeviceListAdapter();
    }

    /**
     * Subclass implementation to stop a scan. Called after global routines (remove scanning handler, etc)
     */
    public abstract void onScanStopped();

    /**
     * Subclass implementation to start a scan. Called after global routines (add scanning handler, etc)
     */
    public abstract void onScanStarted();
}
