// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.ble;

/**
 * Keeps the builder's triggers, service codes and Bluetooth mode as given, and
 * setBluetoothModeIfSupported stores the mode without checking any device support.
 */
public final class ScanConfiguration {
    private final OpeningTrigger[] openingTriggers;
    private final Integer[] lockServiceCodes;
    private final BluetoothMode bluetoothMode;

    private ScanConfiguration(Builder builder) {
        openingTriggers = builder.openingTriggers;
        lockServiceCodes = builder.lockServiceCodes;
        bluetoothMode = builder.bluetoothMode;
    }

    public static final class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final Integer[] lockServiceCodes;
        private BluetoothMode bluetoothMode;

        public Builder(OpeningTrigger[] openingTriggers, Integer[] lockServiceCodes) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCodes = lockServiceCodes;
        }

        public Builder setBluetoothModeIfSupported(BluetoothMode bluetoothMode) {
            this.bluetoothMode = bluetoothMode;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
