// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.tsm;

/** A Mobile Keys server: its host, and the public key pinned for it. */
public interface Environment {
    String publicKey();

    String host();
}
