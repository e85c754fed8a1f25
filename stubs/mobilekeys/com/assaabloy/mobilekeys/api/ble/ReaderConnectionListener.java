// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api.ble;

public interface ReaderConnectionListener {
    void onReaderConnectionOpened(Reader reader, OpeningType type);

    void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);
}
