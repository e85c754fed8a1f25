// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

public final class MobileKey {
    private final String label;

    MobileKey(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
