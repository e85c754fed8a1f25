package app.hce.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import errors.BleErrorStatus;
import keys.Key;

/**
 * One BLE connection to a lock: listens to the service's GATT broadcasts, runs the subclass's
 * state machine on a SessionData, and reports the outcome to the OpeningListener.
 */
public abstract class BleConnectionBase implements ConnectionCallback {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    protected final Context context;
    protected final JustinBleService service;
    protected BleDeviceInfo device;
    protected SessionData session = new SessionData();
    protected final Handler handler;
    protected final Tracker connectionTracker = new Tracker();
    protected StateMachine machine;
    protected BleProtocol protocol;
    protected OpeningListener bleCallback;
    protected Key listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (connectionTracker.isRunning()) {
                onIntentReceived(intent);
            }
        }
    };

    protected BleConnectionBase(Context context, JustinBleService service, BleDeviceInfo device) {
        this.context = context;
        this.service = service;
        this.device = device;
        this.handler = new Handler(context.getMainLooper());
    }

    protected abstract void onIntentReceived(Intent intent);

    protected abstract void buildStateMachine();

    protected abstract void configureStateMachine();

    /** Registers a receiver of the GATT broadcasts, which only this app sends. */
    static void listen(Context context, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, BleProtocolFactory.gattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, BleProtocolFactory.gattIntentFilter());
        }
    }

    @Override
    public void onDeviceFound(BleDeviceInfo bleDeviceInfo) {
        device = bleDeviceInfo;
    }

    @Override
    public void onKeyAuthorized(Key key, int rssi, OpeningListener result) {
        listener = key;
        bleCallback = result;
        if (machine == null) {
            buildStateMachine();
            configureStateMachine();
        }
        stop();
        session = new SessionData();
        protocol = null;
        connectionTracker.running = true;
        listen(context, receiver);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fail(new BleErrorStatus(410), true);
            }
        }, CONNECT_TIMEOUT_MS);
        machine.start(session);
        if (!service.connect(device.getAddress())) {
            fail(new BleErrorStatus(406), true);
        }
    }

    /** The opening is over (BleLockOpener calls this as it cleans up): stop listening. */
    @Override
    public void onConnected() {
        stop();
    }

    private void stop() {
        cancelTimeout();
        if (connectionTracker.running) {
            connectionTracker.running = false;
            context.unregisterReceiver(receiver);
        }
    }

    protected void cancelTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    protected void notifyDisconnected(BleErrorStatus error, boolean retriable, boolean readingSlow) {
        stop();
        service.disconnect();
        bleCallback.onFailure(error, retriable || readingSlow);
    }

    protected void fail(BleErrorStatus error, boolean retriable) {
        notifyDisconnected(error, retriable, false);
    }

    /** The state of the link, which the protocol also reports to. */
    protected class Tracker implements BleListener {
        private boolean running;
        private boolean connected;

        public boolean isRunning() {
            return running;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        @Override
        public void onFinished() {
            stop();
            service.disconnect();
        }
    }
}
