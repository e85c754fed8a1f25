/*
 * Drives one lock-opening attempt over Bluetooth LE. All public entry points end in
 * connectWithSuccessCallback, which wraps the key and calls startLocking. startLocking binds
 * JustinBleService, sets the BLE transport flag, arms a watchdog and starts a ScanManager scan.
 * When a device is found, the listener is told and the key is checked. connectPeripheral then
 * hands the key to a connection layer, whose OpeningListener reports success or retries while the
 * shared counter allows. The transport flag is both the busy marker and a once-only guard:
 * notifyFailure and notifySuccess act only while it is set, and cleanUp clears it, so only the
 * first outcome is delivered.
 */
package app.hce.protocol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import api.ErrorCodeCallback;
import api.FailureListener;
import api.KeySupplier;
import api.LockOpener;
import api.PeripheralFoundCallback;
import api.PeripheralFoundListener;
import api.SuccessCallback;
import config.LockConfig;
import errors.BleErrorStatus;
import keys.Key;

public abstract class BleLockOpener implements LockOpener {

    /**
     * Used for the scan duration and for the watchdog posted in startLocking, so an empty scan and
     * the watchdog both end the attempt with status 410 after about the same time.
     */
    private final int timeoutMillis = 10 * 1000; // 10 segs
    private Logger logger = LoggerFactory.getLogger(BleLockOpener.class);

    private Context context;
    private ScanManager scanner;
    /**
     * Caller's callback for the current attempt; it is nulled once a failure or success has been
     * delivered, so it fires at most once per attempt.
     */
    private FailureListener listener;
    private KeySupplier keyProvider;
    /**
     * Connection layer for the current peripheral, replaced on every connect or retry;
     * notifyFailure calls onConnected on it.
     */
    private ConnectionCallback connectionTask;
    private JustinBleService bleService;
    /**
     * Main-looper handler created per attempt; it carries the watchdog and every posted listener
     * callback, and cancelTimeout clears everything queued on it.
     */
    private Handler handler;

    /**
     * Fallback configuration for openLock and for a null config reaching startScanning.
     */
    private LockConfig defaultConfig = new LockConfig.LockConfigBuilder()
            .setMode(0)
            .build();

    /**
     * Static, so all instances share one counter; it is reset to 3 at each start and decremented
     * on each retriable connection failure.
     */
    private static int retriesLeft;

    public BleLockOpener(Context context) throws BleErrorStatus {
        this.context = context;

        if (bleService != null) {
            final Application application = bleService.getApplication();

            if (application != null) {
                ActivityLifecycleRegistry.register(application, new ActivityLifecycleListener() {
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        context.unbindService(serviceConnection);
                        bleService = null;
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (scanner != null) {
                            scanner.stopScan();
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (scanner != null) {
                            scanner.clearResults();
                        }
                    }
                });
            }
        }

        // Both legacy Bluetooth permissions must be granted; otherwise construction fails with
        // status 404 and no instance is returned.
        int permissionResBle = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int permissionResAdmin = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);

        if(permissionResBle != PackageManager.PERMISSION_GRANTED || permissionResAdmin != PackageManager.PERMISSION_GRANTED) {
            throw new BleErrorStatus(404);
        }
    }

    @Override
    public void openLock(Key key, PeripheralFoundCallback callback) {
        // Uses defaultConfig; the callback is passed on and later receives the final outcome.
        connectWithFoundCallback(key, callback, defaultConfig);
    }

    public void connectWithFoundCallback(final Key key, PeripheralFoundCallback callback,
                                                LockConfig config) {
        // PeripheralFoundCallback is passed where a SuccessCallback is expected, so the same
        // object gets both the found notice and the final result.
        connectWithSuccessCallback(key, callback, config);
    }

    public void connectWithSuccessCallback(final Key key, SuccessCallback callback,
                                                  LockConfig config) {
        // Wraps the fixed key so the scan callback can fetch it through keyProvider.getKey() once
        // a device is found.
        startLocking(new KeySupplier() {
            @Override
            public Key getKey() {
                return key;
            }
        }, callback, config);
    }

    private void startLocking(KeySupplier keyProvider, FailureListener listener,
                              LockConfig configuration) {
        // A set BLE transport flag means an attempt is already running. The new caller gets status
        // 401 on the main thread, and none of the shared fields are touched, so the running
        // attempt keeps its listener.
        if (isBleEnabled()) {
            final FailureListener rejected = listener;
            final BleErrorStatus busy = new BleErrorStatus(401);
            logger.logError(busy.getLocalizedMessage());
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (rejected != null) {
                        rejected.onFailure(busy);
                    }
                }
            });
            return;
        }

        // Binding is asynchronous; bleService is only filled in later, by
        // serviceConnection.onServiceConnected.
        Intent bindIntent = new Intent(context, JustinBleService.class);
        context.bindService(bindIntent, serviceConnection, Service.BIND_AUTO_CREATE);

        logger.logInfo("<START>");
        // These fields are overwritten per attempt; the busy check above keeps a second attempt
        // from replacing them mid-run.
        this.listener = listener;
        this.keyProvider = keyProvider;
        this.handler = new Handler(context.getMainLooper());

        synchronized (this) {
            // Mark BLE feature as enabled
            setBleFeatureEnabled(true);

            // The flag is set before this check so that notifyFailure, which acts only while the
            // flag is set, can report 501 and clean up. On denial, no watchdog or scan is started.
            if (!checkLocationPermission()) {
                return;
            }

            // Watchdog: unless success or failure cancels it within timeoutMillis, the attempt
            // fails with 410; cleanUp removes it through cancelTimeout.
            handler.postDelayed(new Runnable() {
                public void run() {
                    logger.logInfo("Fired timeout of " + timeoutMillis);
                    notifyFailure(new BleErrorStatus(410));
                }
            }, timeoutMillis);

            // Allows three attempts in total, since retrying stops when the counter reaches zero:
            // 3→2 retry, 2→1 retry, 1→0 fail.
            retriesLeft = 3;

            // A BleErrorStatus from the scanner is reported as is; any other exception becomes
            // status 400.
            try {
                startScanning(configuration);
            } catch (BleErrorStatus exception) {
                notifyFailure(exception);
            } catch (Exception exception) {
                BleErrorStatus status = new BleErrorStatus(400);
                notifyFailure(status);
            }
        }
    }

    /**
     * Location is checked only when LocationUtil says the device requires it; a missing
     * coarse-location grant fails the attempt with 501 and returns false.
     */
    private boolean checkLocationPermission() {
        if (LocationUtil.requiresLocation(context) && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            notifyFailure(new BleErrorStatus(501));
            return false;
        }

        return true;
    }

    private void setBleFeatureEnabled(boolean enabled) {
        TransportSettings.setEnabled(TransportSettings.Transport.BLE, enabled);
    }

    /**
     * Only the first outcome is delivered: cleanUp clears the transport flag, so a later watchdog,
     * scan timeout or connection failure finds the flag off and is ignored.
     */
    private void notifyFailure(final BleErrorStatus error) {
        logger.logError(error.getLocalizedMessage());

        if (isBleEnabled()) {
            // cleanUp must run before the post below, because it calls removeCallbacksAndMessages
            // on handler, which would also drop a failure callback already queued.
            cleanUp();

            if (connectionTask != null) {
                connectionTask.onConnected();
            }

            // listener is read on the main thread when the runnable runs, not when it is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailure(error);
                        listener = null;
                    }
                }
            });
        }
    }

    /**
     * Does not end the attempt: listener stays set and the flag stays on, so success or failure
     * can still follow.
     */
    private void notifyPeripheralFound() {
        if (isBleEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (listener instanceof PeripheralFoundListener) {
                            ((PeripheralFoundListener)listener).onPeripheralFound();
                        } else if (listener instanceof PeripheralFoundCallback) {
                            ((PeripheralFoundCallback)listener).onPeripheralFound();
                        }
                    }
                }
            });
        }
    }

    /**
     * Follows the same once-only pattern as notifyFailure. ErrorCodeCallback is tested first, so a
     * listener implementing both interfaces receives only the version byte, not the audit info.
     */
    private void notifySuccess(final AuditTrail auditTrail) {
        if (isBleEnabled()) {
            cleanUp();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (listener instanceof ErrorCodeCallback) {
                            ((ErrorCodeCallback) listener).onResultCode(auditTrail.getVersion().byteValue());
                        } else if (listener instanceof SuccessCallback) {
                            ((SuccessCallback) listener).onSuccess(auditTrail.getAuditInfo());
                        }

                        listener = null;
                    }
                }
            });
        }
    }

    /**
     * Removes every pending runnable on handler, not just the watchdog.
     */
    private void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void connectPeripheral(final Context context,
                                   final BleDeviceInfo peripheral,
                                   final Key key) {
        // Returns without action when the flag is off, which stops retries once the attempt has
        // already finished or timed out.
        if (!isBleEnabled()) {
            logger.logInfo("Executed executeConnectPeripheral when Running = false");
            return;
        }

        logger.logInfo("<CONNECTING> - " + peripheral.getAddress());

        // A fresh layer is created for each attempt, so a retry never reuses the layer that
        // failed.
        connectionTask = LayerFactory.createLayer(context, bleService, peripheral);
        connectionTask.onKeyAuthorized(key, 3, new OpeningListener() {
            @Override
            public void onSuccess(AuditTrail audit) {
                // 3 - retriesLeft is the number of retries already used, for example 1 after one
                // retriable failure.
                logger.logInfo("Success startOpening with numberOfRetries: " + (3 - retriesLeft));
                notifySuccess(audit);
            }

            @Override
            public void onFailure(BleErrorStatus error, boolean retriable) {
                logger.logInfo("Error startOpening onFailure numberOfRetries: " + (3 - retriesLeft));

                // A non-retriable error ends the attempt at once; a retriable one reconnects to
                // the same peripheral without scanning again.
                if (!retriable) {
                    notifyFailure(error);
                } else {
                    retriesLeft--;
                    // Dropping the scanner reference means cleanUp will not call stopScan on it.
                    scanner = null;

                    if (retriesLeft > 0) {
                        logger.logWarning("Retrying connection with previous lock...");
                        connectPeripheral(context, peripheral, key);
                    } else {
                        notifyFailure(error);
                    }
                }
            }
        });
    }

    private void startScanning(final LockConfig config) throws BleErrorStatus {
        // Scanning continues until a lock is found or the timeout is reached.
        logger.logInfo("<EXECUTE_SCANNING>");
        scanner = new ScanManager(context);
        // The callback receives a device when one is found, or null when timeoutMillis passes with
        // no lock found.
        scanner.startScan(timeoutMillis, new ScanManager.ScanCallback() {
            public void onResult(BleDeviceInfo device) {
                if (device != null) {
                    logger.logInfo(String.format("Success called with peripheral: %s - Address: %s",
                            device.getName(), device.getAddress()));
                    notifyPeripheralFound();

                    // Now start the connection
                    Key key = keyProvider.getKey();

                    // A null config falls back to defaultConfig.
                    AccessControlCodec.sendReadablePermission(key, ((config == null) ? defaultConfig : config).getSettings());

                    // A null or invalid key fails with 402 instead of connecting.
                    if (key == null || !key.isValid()) {
                        logger.logError("Provided key is not valid");
                        notifyFailure(new BleErrorStatus(402));
                    } else {
                        connectPeripheral(context, device, key);
                    }
                } else {
                    logger.logInfo("Timeout reached with no locks found");
                    notifyFailure(new BleErrorStatus(410));
                }
            }
        });
    }

    /**
     * Closes the service, unbinds, clears the transport flag, cancels the watchdog and stops the
     * scan. An unbind that throws a RuntimeException is only logged, and bleService is nulled
     * either way.
     */
    private void cleanUp() {
        logger.logInfo("finishExecutionTasks");

        if (bleService != null) {
            bleService.close();
        }

        try {
            if (serviceConnection != null) {
                context.unbindService(serviceConnection);
            }
        } catch (RuntimeException e) {
            logger.logInfo("Service not registered");
        } finally {
            bleService = null;
        }

        setBleFeatureEnabled(false);
        cancelTimeout();

        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Reads a flag kept in TransportSettings rather than in this object; it serves both as the
     * busy marker and as the guard that lets only the first outcome through.
     */
    private boolean isBleEnabled() {
        return TransportSettings.isEnabled(TransportSettings.Transport.BLE);
    }

    /**
     * Initialized with the instance before the constructor body runs, so it exists for
     * startLocking and cleanUp.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((JustinBleService.LocalBinder)service).getService();
            // An initialization failure is only logged; the attempt continues, and
            // connectPeripheral still passes this service to the connection layer.
            if (!bleService.initialize()) {
                logger.logError("Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };
}
