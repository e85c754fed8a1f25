// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

public enum ReaderConnectionInfoType {
    INFO_NO_INFO
}
