// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

public final class EndpointSetupConfiguration {
    private EndpointSetupConfiguration() {
    }

    public static final class Builder {
        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
