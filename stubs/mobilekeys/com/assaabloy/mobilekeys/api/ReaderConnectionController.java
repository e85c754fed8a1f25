// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;

public class ReaderConnectionController {
    private final NfcParameters nfcParameters;
    private final ScanConfiguration scanConfiguration;
    private boolean hceEnabled;

    ReaderConnectionController(NfcParameters nfcParameters, ScanConfiguration scanConfiguration) {
        this.nfcParameters = nfcParameters;
        this.scanConfiguration = scanConfiguration;
    }

    public NfcParameters getNfcParameters() {
        return nfcParameters;
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public void enableHce() {
        hceEnabled = true;
    }
}
