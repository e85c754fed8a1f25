// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.ble;

public final class OpeningResult {
    private final byte[] statusPayload;

    OpeningResult(byte[] statusPayload) {
        this.statusPayload = statusPayload;
    }

    public byte[] getStatusPayload() {
        return statusPayload;
    }
}
