/*
 * Runs a version-discovery handshake with a lock after a GATT connection, then hands over to a
 * protocol chosen from the lock's reported version. Broadcast intents from the BLE service arrive
 * in onIntentReceived. It updates connectionTracker and fires events into a one-way state machine:
 * services discovered, write of the app protocol marker, read of the protocol info, and handling
 * of the version. Each state's onEnter listener performs a GATT write or read whose completion
 * comes back as another intent, so progress alternates between listeners and intents. Every
 * disconnect event reaches one listener, which reports the recorded error status and decides
 * whether a fallback is wanted.
 */
package app.hce.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import common.OptionalValue;
import errors.BleErrorStatus;

public class LockConnectionHandler extends BleConnectionBase {
    private app.hce.protocol.Logger logger = app.hce.protocol.LoggerFactory.getLogger(LockConnectionHandler.class);

    /**
     * Creates a new connection handler to a given device.
     *
     * @param context       application context
     * @param service    BLE service instance
     * @param peripheral    device to which to connect
     */
    public LockConnectionHandler(Context context, JustinBleService bleService, BleDeviceInfo peripheral) {
        super(context, bleService, peripheral);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                // Clears every callback pending on the inherited handler once the link is up.
                handler.removeCallbacksAndMessages(null);
                connectionTracker.setConnected(true);
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionTracker.setConnected(false);
                // A disconnect while IDLE is not reported. Otherwise it is recorded as status 406,
                // which the disconnect listener may turn into a fallback.
                if (session.getState() == ConnectionState.IDLE) {
                    return;
                }
                logger.logInfo("ACTION_GATT_DISCONNECTED received");
                session.errorStatus = new BleErrorStatus(406);
                session.canTransition(ConnectionEvent.disconnect);
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Service discovery advances the machine only while the tracker reports both
                // running and connected; otherwise it is only logged.
                if (connectionTracker.isRunning() && connectionTracker.isConnected())
                {
                    logger.logInfo("Triggering connectedWithServices when: " + session.getState().name());
                    session.canTransition(ConnectionEvent.connectedWithServices);
                } else {
                    logger.logWarning("Triggered connectedWithServices when running: " + connectionTracker.isRunning()
                            + " and connected: " + connectionTracker.isConnected());
                }
                break;
            case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE":
                final String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                logger.logInfo("Received data: " + data);
                // Data is parsed only while reading protocol info; in any other state it is only
                // logged.
                if (session.getState() == ConnectionState.READ_PROTOCOL_INFO) {
                    // The data must be six characters: a two-character info prefix, then four hex
                    // characters decoded into two bytes. When the prefix is 01, those bytes pass
                    // ChecksumVerifier.verify and are re-encoded with ByteUtils.toHex as the
                    // session token. Any other length disconnects, and any other prefix leaves the
                    // state unchanged.
                    if (data.length() == 6) {
                        String info = data.substring(0,2);
                        String versionStr = data.substring(2);
                        if (info.compareTo("01") == 0) {
                            byte [] versionBytes = HexUtils.decode(versionStr);
                            ChecksumVerifier.verify(versionBytes);
                            session.sessionToken = ByteUtils.toHex(versionBytes);
                            session.canTransition(ConnectionEvent.receivedProtocolInfo);
                        }
                    } else {
                        // No error status is set here, so unless one was recorded earlier the
                        // disconnect listener fails with 400.
                        session.canTransition(ConnectionEvent.disconnect);
                    }
                }
                break;
            case "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED":
                // Completion of the write started in WRITE_APP_PROTOCOL moves on to reading the
                // protocol info.
                if (session.getState() == ConnectionState.WRITE_APP_PROTOCOL) {
                    session.canTransition(ConnectionEvent.readProtocolInfo);
                }
        }
    }

    /**
     * The nesting below lays out the only path: IDLE → CONNECTED_WITH_SERVICES →
     * WRITE_APP_PROTOCOL → READ_PROTOCOL_INFO → HANDLE_PROTOCOL_VERSION. A disconnect leads back
     * to IDLE from the last three states; buildOnce marks the machine non-repeatable.
     */
    @Override
    protected void buildStateMachine() {
        // Cargar la máquina de estados (si no se ha cargado antes)
        if (this.machine != null) {
            // La máquina YA ESTÁ cargada
            return;
        }

        // La máquina NO estaba cargada. Cargarla aquí
        this.machine = StateMachineBuilder.
                create(ConnectionState.IDLE).
                buildOnce(
                        StateMachineBuilder.transition(ConnectionEvent.connectedWithServices).toState(ConnectionState.CONNECTED_WITH_SERVICES)
                                .chainTo(
                                        StateMachineBuilder.transition(ConnectionEvent.writeAppProtocol).toState(ConnectionState.WRITE_APP_PROTOCOL)
                                                .chainTo(
                                                        StateMachineBuilder.transition(ConnectionEvent.readProtocolInfo).toState(ConnectionState.READ_PROTOCOL_INFO)
                                                                .chainTo(
                                                                        StateMachineBuilder.transition(ConnectionEvent.receivedProtocolInfo).toState(ConnectionState.HANDLE_PROTOCOL_VERSION)
                                                                                .chainTo(
                                                                                        StateMachineBuilder.transition(ConnectionEvent.disconnect).toState(ConnectionState.IDLE)
                                                                                ),
                                                                StateMachineBuilder.transition(ConnectionEvent.disconnect).toState(ConnectionState.IDLE)
                                                        ),
                                                StateMachineBuilder.transition(ConnectionEvent.disconnect).toState(ConnectionState.IDLE)
                                        )
                        )
                ).build(new SerialExecutor());
    }

    /**
     * Listeners that carry out each step; the IDLE entry and CONNECTING exit hooks are empty.
     */
    @Override
    protected void configureStateMachine() {
        this.machine.onEnter(ConnectionState.IDLE, new TransitionListener<SessionData>() {
            @Override
            public void onTransition(SessionData sessionData) {

            }
        }).onEvent(ConnectionEvent.disconnect, new TransitionListener<StatefulComponent>() {
            @Override
            public void onTransition(StatefulComponent sessionData) {
                // Decides on fallback. 409, set when the lock does not expose exactly one GATT
                // service, always falls back; 406, a GATT disconnect, falls back only if a
                // protocol was created and is active; any other code does not. Without a recorded
                // status, the connection fails with 400.
                boolean goFallback = false;
                if (session.errorStatus != null) {
                    switch (session.errorStatus.getCode()) {
                        case 409:
                            // Remote protocol failed. Fallback
                            goFallback = true;
                            break;
                        case 406:
                            // GATT disconnection
                            goFallback = protocol != null && protocol.isActive();
                            break;
                        default:
                            // Any other error. Do nothing
                            break;
                    }
                    // Notify failure
                    LockConnectionHandler.this.notifyDisconnected(session.errorStatus, true, goFallback);
                } else {
                    LockConnectionHandler.this.fail(new BleErrorStatus(400), true);
                }
            }
        }).onExit(ConnectionState.CONNECTING, new TransitionListener<SessionData>() {
            @Override
            public void onTransition(SessionData sessionData) {

            }
        }).onEnter(ConnectionState.CONNECTED_WITH_SERVICES, new TransitionListener<SessionData>() {
            @Override
            public void onTransition(SessionData sessionData) throws ProtocolViolationException {
                logger.logInfo("CONNECTED AND GOT SERVICES");
                // Entering this state starts the next step at once, so it is passed through
                // without waiting for an intent.
                sessionData.dispatch(ConnectionEvent.writeAppProtocol);
            }
        }).onEnter(ConnectionState.WRITE_APP_PROTOCOL, new TransitionListener<SessionData>() {
            @Override
            public void onTransition(SessionData sessionData) {
                OptionalValue<List<BluetoothGattService>> serviceList = OptionalValue.ofNullable(service.getSupportedGattServices());
                ApduData apdu = new ApduData(ApduData.DEFAULT_COMMAND);
                KeyResponse keyResponse = listener.getResponse(apdu);
                // The write goes ahead only with exactly one GATT service and a non-null response
                // from the listener for the default APDU; otherwise the machine disconnects
                // without an error status.
                if (serviceList.isPresent() && serviceList.get().size() == 1 && keyResponse != null) {
                    BluetoothGattCharacteristic versionDiscoveryCharacteristic = serviceList.get().get(0).getCharacteristic(
                            UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                    // The payload is a single Tlv built from 0 and the byte 0x01; success is
                    // signalled later by ACTION_DATA_WRITE_FINISHED.
                    Tlv tlv = new Tlv(0L, new byte[]{0x01 });
                    byte [] payload = new TlvCodec().encode(Collections.singletonList(tlv));
                    versionDiscoveryCharacteristic.setValue(payload);
                    // A rejected write disconnects at once.
                    if (!service.writeCharacteristic(versionDiscoveryCharacteristic)) {
                        sessionData.canTransition(ConnectionEvent.disconnect);
                    }
                    logger.logInfo("WRITE_APP_PROTOCOL");
                } else {
                    sessionData.canTransition(ConnectionEvent.disconnect);
                }
            }
        }).onEnter(ConnectionState.READ_PROTOCOL_INFO, new TransitionListener<SessionData>() {
            @Override
            public void onTransition(SessionData sessionData) {
                OptionalValue<List<BluetoothGattService>> serviceList = OptionalValue.ofNullable(service.getSupportedGattServices());
                if (serviceList.isPresent() && serviceList.get().size() == 1) {
                    // Reads a different characteristic of the same service; the value arrives as
                    // ACTION_DATA_AVAILABLE and is parsed in onIntentReceived.
                    BluetoothGattCharacteristic versionDiscoveryCharacteristic = serviceList.get().get(0).getCharacteristic(
                            UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                    if (!service.readCharacteristic(versionDiscoveryCharacteristic)) {
                        sessionData.canTransition(ConnectionEvent.disconnect);
                    } else {
                        logger.logInfo("VERSION INFO SUCCESSFULLY READ");
                    }
                } else {
                    // A service count other than one records 409, which makes the disconnect
                    // listener request a fallback.
                    sessionData.errorStatus = new BleErrorStatus(409);
                    sessionData.canTransition(ConnectionEvent.disconnect);
                }
            }
        }).onEnter(ConnectionState.HANDLE_PROTOCOL_VERSION, new TransitionListener<SessionData>() {
            @Override
            public void onTransition(SessionData sessionData) {
                logger.logInfo("HANDLE_PROTOCOL_VERSION");
                logger.logInfo("Lock version: " + session.sessionToken);
                int errorCode = 0;
                // An empty token, or one BleProtocolFactory does not support, is rejected with
                // 412.
                if (TextUtils.isEmpty(session.sessionToken) ||
                        !BleProtocolFactory.isSupportedVersion(session.sessionToken)) {
                    errorCode = 1;
                    logger.logInfo("Error managing received version");
                }
                // The inherited timeout is cancelled whether or not the version is usable, since
                // the handshake ends here either way.
                cancelTimeout();
                if (errorCode != 0) {
                    sessionData.errorStatus = new BleErrorStatus(412);
                    logger.logWarning(sessionData.errorStatus.getMessage());
                    sessionData.canTransition(ConnectionEvent.disconnect);
                } else {
                    // The protocol is chosen from the session token and takes over with the same
                    // listener; a null protocol disconnects.
                    protocol = BleProtocolFactory.createProtocol(session.sessionToken, context, service, bleCallback, connectionTracker);
                    if (protocol == null) {
                        sessionData.canTransition(ConnectionEvent.disconnect);
                        return;
                    }
                    protocol.start(listener);
                }
            }
        });
    }

}
