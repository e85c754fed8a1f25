// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the endpoint state and the keys in memory. Nothing is fetched from a server, so the key list
 * only holds what the stand-in was given (none). Callbacks run later on the main thread, as a device
 * SDK delivers them.
 */
final class InMemoryMobileKeys implements MobileKeys {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MobileKey> keys = new ArrayList<>();
    private String endpointId;

    @Override
    public void applicationStartup(MobileKeysCallback callback) {
        completed(callback);
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration) {
        synchronized (this) {
            endpointId = UUID.randomUUID().toString();
        }
        completed(callback);
    }

    @Override
    public synchronized boolean isEndpointSetupComplete() {
        return endpointId != null;
    }

    @Override
    public synchronized EndpointInfo getEndpointInfo() throws MobileKeysException {
        if (endpointId == null) {
            throw new MobileKeysException(MobileKeysException.ErrorCode.ENDPOINT_NOT_PERSONALIZED);
        }
        return new EndpointInfo(endpointId);
    }

    @Override
    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        if (endpointId == null) {
            throw new MobileKeysException(MobileKeysException.ErrorCode.ENDPOINT_NOT_PERSONALIZED);
        }
        return new ArrayList<>(keys);
    }

    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        synchronized (this) {
            endpointId = null;
            keys.clear();
        }
        completed(callback);
    }

    private void completed(final MobileKeysCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleMobileKeysTransactionCompleted();
            }
        });
    }
}
