/*
 * Sets up app-wide services when the process is created. onCreate copies the portal and connect
 * URLs from string resources into TorlezaClass static fields and initializes Firebase. It then
 * configures the Mobile Keys API singleton with a tap-triggered scan configuration and an NFC
 * configuration, and enables HCE. The class also acts as the MobileKeysApiFactory, passing
 * getMobileKeys, getReaderConnectionController and getScanConfiguration through to the stored
 * MobileKeysApi, so those getters depend on onCreate having finished. A failed initialization
 * throws IllegalStateException and stops startup.
 */
package com.torleza.vertilincres.residences.app;

import android.app.Application;
import android.util.Log;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.google.firebase.FirebaseApp;

public class ExampleApplication extends Application implements MobileKeysApiFactory
{
    private static final String TAG = ExampleApplication.class.getCanonicalName();
    private static final int LOCK_SERVICE_CODE = 0x09;

    /**
     * Assigned once in initializeMobileKeysApi; until then the three factory getters would
     * dereference a null reference.
     */
    private MobileKeysApi mobileKeysFactory;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The URLs are stored in Application.onCreate, which runs before any activity, so screens
        // that build request addresses from them find them already set.
        TorlezaClass.PROJECT_URL = getString(R.string.portal_url);
        TorlezaClass.connectURL = getString(R.string.connect_url);
        FirebaseApp.initializeApp(this);

        initializeMobileKeysApi();
    }

    private void initializeMobileKeysApi()
    {
        OpeningTrigger[] triggers = {
                new TapOpeningTrigger(this)};

        // Service codes passed to the scan builder together with the single tap trigger.
        Integer[] servicesUUID = {22,
                LOCK_SERVICE_CODE
        };
        ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(
                triggers,
                servicesUUID)
                .setBluetoothModeIfSupported(BluetoothMode.DUAL)
                .build();

        // This builds a configuration for the MobileKeys API.
        ApiConfiguration config = new ApiConfiguration.Builder()
                .setApplicationId("YOUR_APPLICATION_ID")
                .setApplicationDescription("Example Resident Application")
                .setNfcParameters(new NfcConfiguration.Builder().unsafe_setAttemptNfcWithScreenOff(false).build())
                .build();

        this.mobileKeysFactory = MobileKeysApi.getInstance();
        // Success is confirmed through isInitialized, so the NFC logging and HCE enabling below
        // run only on an initialized API.
        this.mobileKeysFactory.initialize(this, config, scanConfiguration);
        if (!this.mobileKeysFactory.isInitialized()) {
            throw new IllegalStateException();
        }

        // Reads the NFC parameters back from the controller only after the check above, and logs
        // them at debug level.
        NfcParameters nfcConfiguration = getReaderConnectionController().getNfcParameters();
        Log.d(TAG, "NfcParams Config " +
                "numberOfNfcTransactionsNeeded: " + nfcConfiguration.numberOfNfcTransactionsNeeded() +
                ", transactionBackOff: " + nfcConfiguration.transactionBackOff());

        // HCE need to manually enable HCE
        MobileKeysApi.getInstance().getReaderConnectionController().enableHce();
    }

    @Override
    public MobileKeys getMobileKeys()
    {
        return this.mobileKeysFactory.getMobileKeys();
    }

    @Override
    public ReaderConnectionController getReaderConnectionController()
    {
        return this.mobileKeysFactory.getReaderConnectionController();
    }

    @Override
    public ScanConfiguration getScanConfiguration()
    {
        // Returns the configuration held by the reader connection controller rather than keeping a
        // separate copy here.
        return getReaderConnectionController().getScanConfiguration();
    }

}
