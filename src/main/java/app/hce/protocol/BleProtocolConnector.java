/*
 * Drives a Bluetooth LE lock connection through a state machine: broadcast intents from the BLE
 * service are turned into events, and entry listeners on each state perform the next step. After
 * services are discovered, the connector reads one characteristic, takes a version token from the
 * reply, and builds a protocol object for that version. Any failure sends a disconnect event,
 * whose listener reports the stored error status. The session state, session token, error status
 * and protocol field are shared between the intent handler and the listeners.
 */
package app.hce.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import common.OptionalValue;
import errors.BleErrorStatus;

import java.util.List;
import java.util.UUID;

public class BleProtocolConnector extends BleConnectionBase {
    private Logger logger = LoggerFactory.getLogger(BleProtocolConnector.class);

    public BleProtocolConnector(Context context, JustinBleService service, BleDeviceInfo deviceInfo) {
        super(context, service, deviceInfo);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // An intent without an action is ignored, because the switch below needs a non-null
        // string.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        logger.logInfo("Action: " + action + " State: " + session.getState());
        switch (action) {
            case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                // Drops every pending callback and message on the shared handler once the link is
                // up, so nothing queued before the connection runs afterwards.
                handler.removeCallbacksAndMessages(null);
                connectionTracker.setConnected(true);
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionTracker.setConnected(false);
                // A disconnect while already IDLE is swallowed, so no second disconnect event or
                // error report follows.
                if (session.getState() == ConnectionState.IDLE) {
                    return;
                }
                logger.logInfo("ACTION_GATT_DISCONNECTED received");
                // The status must be set before dispatching, because the disconnect listener reads
                // it to choose what to report.
                session.errorStatus = new BleErrorStatus(406);
                session.dispatch(ConnectionEvent.disconnect);
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Services found while not both running and connected only log a warning; the
                // state machine does not move.
                if (connectionTracker.isRunning() && connectionTracker.isConnected()) {
                    logger.logInfo("Triggering connectedWithServices when: " + session.getState().name());
                    session.dispatch(ConnectionEvent.connectedWithServices);
                    return;
                } else {
                    logger.logWarning(
                            String.format("Triggered connectedWithServices when running: %s and connected: %s",
                                    connectionTracker.isRunning(), connectionTracker.isConnected()));
                    return;
                }
            case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE":
                String value = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                logger.logInfo("Received data: " + value + " " + getClass().getName());
                // Data is parsed only while waiting for the version read; replies in any other
                // state are logged and dropped.
                if (session.getState() == ConnectionState.READ_PROTOCOL_INFO) {
                    // Two-character type prefix followed by the encoded version
                    if (value.length() == 6) {
                        // For example "01A1B2" splits into type "01" and version "A1B2", which
                        // decodes to two bytes.
                        String type = value.substring(0, 2);
                        String version = value.substring(2);
                        if (type.compareTo("01") == 0) {
                            byte[] versionBytes = HexUtils.decode(version);
                            ChecksumVerifier.verify(versionBytes);
                            // The token is the hex form of the decoded bytes;
                            // HANDLE_PROTOCOL_VERSION reads it to pick a protocol.
                            session.sessionToken = ByteUtils.toHex(versionBytes);
                            logger.logInfo("trigger receivedProtocolInfo");
                            session.dispatch(ConnectionEvent.receivedProtocolInfo);
                        }
                    } else {
                        // A reply of any other length ends the session with whatever error status
                        // is already set.
                        session.dispatch(ConnectionEvent.disconnect);
                    }
                } else {
                    logger.logInfo("New data and not in READ_PROTOCOL_INFO");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the state machine if it has not been built yet
     */
    @Override
    protected void buildStateMachine() {
        // Only the first call builds the machine; later calls keep the existing one and its
        // listeners.
        if (machine != null) {
            return;
        }
        // The happy path is IDLE, then CONNECTED_WITH_SERVICES, READ_PROTOCOL_INFO and
        // HANDLE_PROTOCOL_VERSION, each reached by its own event; each of those three states also
        // accepts disconnect back to IDLE. Transitions run on a SerialExecutor.
        machine = StateMachineBuilder.create(ConnectionState.IDLE)
                .buildOnce(
                        StateMachineBuilder.transition(ConnectionEvent.connectedWithServices)
                                .toState(ConnectionState.CONNECTED_WITH_SERVICES)
                                .chainTo(
                                        StateMachineBuilder.transition(ConnectionEvent.readProtocolInfo)
                                                .toState(ConnectionState.READ_PROTOCOL_INFO)
                                                .chainTo(
                                                        StateMachineBuilder.transition(ConnectionEvent.receivedProtocolInfo)
                                                                .toState(ConnectionState.HANDLE_PROTOCOL_VERSION)
                                                                .chainTo(
                                                                        StateMachineBuilder.transition(ConnectionEvent.disconnect)
                                                                                .toState(ConnectionState.IDLE)
                                                                ),
                                                StateMachineBuilder.transition(ConnectionEvent.disconnect)
                                                        .toState(ConnectionState.IDLE)
                                        ),
                                StateMachineBuilder.transition(ConnectionEvent.disconnect)
                                        .toState(ConnectionState.IDLE)
                        )
                ).build(new SerialExecutor());
    }

    @Override
    protected void configureStateMachine() {
        // Uses the machine field, so buildStateMachine must run first.
        machine.onEnter(ConnectionState.IDLE, new TransitionListener<SessionData>() {

            @Override
            public void onTransition(SessionData eventContext) {
            }
        }).onEvent(ConnectionEvent.disconnect, new TransitionListener<StatefulComponent>() {

            @Override
            public void onTransition(StatefulComponent eventContext) {
                // The flag is true for a 409 status, and for a 406 status only while a protocol
                // object exists and is active.
                boolean readingSlow = false;

                if (session.errorStatus != null) {
                    switch (session.errorStatus.getCode()) {
                        case 409:
                            readingSlow = true;
                            break;
                        case 406:
                            if (protocol != null && protocol.isActive()) {
                                readingSlow = true;
                            }
                            break;
                        default:
                            break;
                    }
                    notifyDisconnected(session.errorStatus, true, readingSlow);
                } else {
                    // A disconnect with no stored status is reported as a failure with status 400.
                    fail(new BleErrorStatus(400), true);
                }
            }
        }).onExit(ConnectionState.CONNECTING, new TransitionListener<SessionData>() {

            @Override
            public void onTransition(SessionData eventContext) {

            }
        }).onEnter(ConnectionState.CONNECTED_WITH_SERVICES, new TransitionListener<SessionData>() {

            @Override
            public void onTransition(SessionData eventContext) throws ProtocolViolationException {
                logger.logInfo("CONNECTED AND GOT SERVICES");
                // Entering this state immediately dispatches the next event, so discovery moves
                // straight on to reading the version.
                eventContext.dispatch(ConnectionEvent.readProtocolInfo);
            }
        }).onEnter(ConnectionState.READ_PROTOCOL_INFO, new TransitionListener<SessionData>() {

            @Override
            public void onTransition(SessionData eventContext) {
                logger.logInfo("READ_PROTOCOL_INFO");

                OptionalValue<List<BluetoothGattService>> services = OptionalValue.of(service.getSupportedGattServices());

                // Exactly one GATT service must be present; none, several or a missing list set
                // status 409 and disconnect.
                if (services.isPresent() && services.get().size() == 1) {
                    BluetoothGattService gattService = services.get().get(0);
                    BluetoothGattCharacteristic charac = gattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

                    // The read result arrives later as an ACTION_DATA_AVAILABLE intent; if the
                    // read cannot be started, disconnect is sent without a status, so it is
                    // reported as 400.
                    if (!service.readCharacteristic(charac)) {
                        eventContext.dispatch(ConnectionEvent.disconnect);
                        return;
                    }
                    logger.logInfo("VERSION INFO SUCCESSFULLY READ");
                } else {
                    logger.logInfo("NO_SERVICES_FOUND_ERROR");
                    eventContext.errorStatus = new BleErrorStatus(409);
                    eventContext.dispatch(ConnectionEvent.disconnect);
                }
            }
        }).onEnter(ConnectionState.HANDLE_PROTOCOL_VERSION, new TransitionListener<SessionData>() {

            @Override
            public void onTransition(SessionData eventContext) {
                logger.logInfo("HANDLE_PROTOCOL_VERSION");

                boolean hasError = false;
                logger.logInfo("lock version: " + session.sessionToken);
                // An empty token or one the factory does not support sets status 412.
                if (TextUtils.isEmpty(session.sessionToken) || !BleProtocolFactory.isSupportedVersion(session.sessionToken)) {
                    logger.logInfo("Error managing received version");
                    hasError = true;
                }

                // The timeout is cancelled before either branch, so it cannot fire while the
                // session is being torn down or handed to the protocol.
                cancelTimeout();
                if (hasError) {
                    eventContext.errorStatus = new BleErrorStatus(412);
                    logger.logWarning(eventContext.errorStatus.getMessage());
                    eventContext.dispatch(ConnectionEvent.disconnect);
                    return;
                }

                // The factory may return null; that also ends the session, with any stored status
                // or else 400.
                protocol = BleProtocolFactory.createProtocol(session.sessionToken, context, service, bleCallback, connectionTracker);
                if (protocol == null) {
                    eventContext.dispatch(ConnectionEvent.disconnect);
                    return;
                }
                // The protocol field set just above is also read by the disconnect listener to
                // decide how a 406 status is reported.
                protocol.start(listener);
            }
        });
    }
}
