// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, ApiConfiguration configuration, ScanConfiguration scanConfiguration) {
        // The server's address is the app's setting "mobilekeys_server_url".
        mobileKeys = new InMemoryMobileKeys(context.getString(context.getResources().getIdentifier(
                "mobilekeys_server_url", "string", context.getPackageName())));
        readerConnectionController = new ReaderConnectionController(configuration.getNfcParameters(), scanConfiguration);
    }

    public boolean isInitialized() {
        return mobileKeys != null;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
