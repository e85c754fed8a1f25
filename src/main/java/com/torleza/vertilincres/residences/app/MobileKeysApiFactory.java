/*
 * Declares getters for the MobileKeys API objects: the MobileKeys instance, a
 * ReaderConnectionController and a BLE ScanConfiguration.
 */
package com.torleza.vertilincres.residences.app;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

public interface MobileKeysApiFactory {
    MobileKeys getMobileKeys();
    ReaderConnectionController getReaderConnectionController();
    ScanConfiguration getScanConfiguration();
}
