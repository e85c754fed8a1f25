// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.HashSet;
import java.util.Set;

/** The events that the server wants reported. */
public class ValidEventFilter {
    private Set<String> events = new HashSet<>();

    public Set<String> getEvents() {
        return events;
    }
}
