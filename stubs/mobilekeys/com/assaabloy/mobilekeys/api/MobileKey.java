// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

public final class MobileKey {
    private final String label;
    private final long doorId;

    MobileKey(String label, long doorId) {
        this.label = label;
        this.doorId = doorId;
    }

    /** The door whose reader this key opens (the stand-in's own; the SDK keeps it inside the key). */
    public long getDoorId() {
        return doorId;
    }

    public String getLabel() {
        return label;
    }
}
