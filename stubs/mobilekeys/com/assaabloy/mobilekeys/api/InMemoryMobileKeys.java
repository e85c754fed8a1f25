// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

import android.os.Handler;
import android.os.Looper;

import app.endpoint.client.EncryptedPayload;
import app.endpoint.client.StorageEventListener;
import app.endpoint.client.StorageMobileKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Keeps the endpoint state and the keys in memory. Set-up hands the invitation code to the Mobile Keys
 * server (serverUrl + "endpointSetup.aspx"), which answers the endpoint id and the keys of an invitation
 * it issued and refuses any other code; listing first takes the endpoint's keys from the server again
 * ("endpointKeys.aspx"), so keys issued later reach the phone. The keys are kept encrypted by its storage
 * cipher (label and door of each, packed). Callbacks run later on the main thread, as a device SDK delivers them.
 */
final class InMemoryMobileKeys implements StorageMobileKeys {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MemoryStorageCipher storage = new MemoryStorageCipher();
    private EncryptedPayload keys;
    private final String serverUrl;
    private String endpointId;

    InMemoryMobileKeys(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void applicationStartup(MobileKeysCallback callback) {
        completed(callback);
    }

    @Override
    public void endpointSetup(final MobileKeysCallback callback, final String invitationCode, EndpointSetupConfiguration configuration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "endpointSetup.aspx?invitationCode="
                            + URLEncoder.encode(invitationCode, "UTF-8")).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failed(callback, MobileKeysException.ErrorCode.INTERNAL_ERROR);
                        return;
                    }
                    JSONObject setup = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    byte[][] packed = pack(setup.getJSONArray("keys"));
                    synchronized (InMemoryMobileKeys.this) {
                        endpointId = setup.getString("endpointId");
                        keys = storage.encryptData(packed, endpointId);
                    }
                    completed(callback);
                } catch (IOException | JSONException e) {
                    failed(callback, MobileKeysException.ErrorCode.SERVER_UNREACHABLE);
                }
            }
        }, "endpointSetup").start();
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
        try (Scanner answer = new Scanner(new URL(serverUrl + "endpointKeys.aspx?endpointId="
                + URLEncoder.encode(endpointId, "UTF-8")).openStream(), "UTF-8")) {
            keys = storage.encryptData(pack(new JSONObject(answer.useDelimiter("\\A").next()).getJSONArray("keys")), endpointId);
        } catch (IOException | JSONException e) {
            // out of the server's reach: the keys it gave last
        }
        List<MobileKey> list = new ArrayList<>();
        byte[][] packed = storage.unpackDecrypted(keys);
        for (int i = 0; i < packed.length; i += 2) {
            list.add(new MobileKey(new String(packed[i], StandardCharsets.UTF_8), Long.parseLong(new String(packed[i + 1], StandardCharsets.UTF_8))));
        }
        return list;
    }

    /** The label and door of each key given, packed for the storage. */
    private static byte[][] pack(JSONArray given) throws JSONException {
        byte[][] packed = new byte[given.length() * 2][];
        for (int i = 0; i < given.length(); i++) {
            packed[2 * i] = given.getJSONObject(i).getString("label").getBytes(StandardCharsets.UTF_8);
            packed[2 * i + 1] = given.getJSONObject(i).getString("door").getBytes(StandardCharsets.UTF_8);
        }
        return packed;
    }

    /** No one listens to the storage's events in this app. */
    @Override
    public StorageEventListener eventListener() {
        return null;
    }

    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        synchronized (this) {
            endpointId = null;
            keys = null;
        }
        completed(callback);
    }

    private void failed(final MobileKeysCallback callback, final MobileKeysException.ErrorCode code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleMobileKeysTransactionFailed(new MobileKeysException(code));
            }
        });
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
