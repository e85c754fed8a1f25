// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/** One event of an HCE session with a reader. */
public class HceConnectionEvent {
    private final Object source;
    private final ReaderConnectionEventType type;
    private final int reason;
    private final ReaderConnectionInfoType infoType;

    public HceConnectionEvent(Object source, ReaderConnectionEventType type, int reason, ReaderConnectionInfoType infoType) {
        this.source = source;
        this.type = type;
        this.reason = reason;
        this.infoType = infoType;
    }
}
