/*
 * Handles the plaintext commands of a four-command byte protocol (open, close, read tag, write
 * tag) for an emulated key, using a two-state machine with the states READY and CONNECTED. process
 * maps the first byte to a command, checks the packet's length and leading byte, runs the handler,
 * and replies with a one-byte result code, followed by tag data for a successful read. OPEN picks
 * a key from the key store by a name derived from the packet's 8-byte UID and dispatches onOpen
 * whatever the outcome; CLOSE writes an operation-result byte into the audit tag and dispatches
 * onClose. The handlers share the key and readWriteEnabled fields, which the constructor or OPEN
 * sets; the close and tag handlers throw ConnectionException when key is null.
 */
package app.hce.protocol;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import keys.Key;

public class JustinProtocolLayer {

    /**
     * Built once in initStateMachine; process dispatches the open and close events to it against
     * the single handler in state.
     */
    private StateMachine<StateHandler> machine;
    /**
     * The one component the machine runs; process switches on its getState() for every command.
     */
    private StateHandler state;
    /**
     * Key that tag reads and writes work on; null means none is selected, and the close and tag
     * handlers then throw ConnectionException.
     */
    private Key key;
    /**
     * Set true when the constructor fetches a key, or taken from the second value checkKey returns
     * on OPEN; when false, writeTagData refuses writes to any tag except the legacy write tag and
     * the audit tag.
     */
    private boolean readWriteEnabled;
    private Logger log = LoggerFactory.getLogger(JustinProtocolLayer.class);
    // Transport layer
    private KeyProvider2 transport;
    // Key store
    private KeyProvider keyStore;


    /**
     * Events that move the machine between ProtocolState values.
     */
    private enum ProtocolEvent implements Event{
        onOpen, onClose
    }

    private enum ProtocolState implements SessionStateType {
        READY, CONNECTED
    }

    /**
     * Each code goes out as the first byte of every response: 0 success, 1 generic error, 2 not
     * found.
     */
    private enum ResultCode {
        SUCCESS((byte)0), GENERIC_ERROR((byte)1), NOT_FOUND((byte) 2);

        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Command kinds, taken from the packet's first byte 0x00 to 0x03 in parseCommand.
     */
    private enum CommandType {Open, Close, ReadTag, WriteTag}

    /**
     * Adds nothing to StatefulComponent; it gives the machine a component whose state it can set.
     */
    private class StateHandler extends StatefulComponent {
    }

    /**
     * Creates the protocol layer and sets up its state machine.
     * @param transport transport layer
     * @param keyStore key store
     */
    public JustinProtocolLayer(KeyProvider2 transport, KeyProvider keyStore) {
        log.logInfo("Initializing JustIN Mobile Protocol layer");
        this.transport = transport;
        this.keyStore = keyStore;

        // Must run after transport and keyStore are assigned, since initStateMachine reads both.
        initStateMachine();
        log.logInfo("JustIN Mobile Protocol layer initialized");
    }

    /**
     * Builds and starts the machine and, for transports other than HceStackCoordinator, fetches a
     * default key at once.
     */
    private void initStateMachine() {
        ProtocolState initialState = ProtocolState.READY;
        StateMachineBuilder builder = StateMachineBuilder.create(initialState);
        // A single entry is enough because the close transition back to the initial state is
        // chained onto the open transition.
        StateTransition[] transitions = new StateTransition[1];
        ProtocolEvent onOpen = ProtocolEvent.onOpen;
        // READY -> CONNECTED on open, back to READY on close
        transitions[0] = StateMachineBuilder.transition(onOpen)
                .toState(ProtocolState.CONNECTED)
                .chainTo(StateMachineBuilder.transition(ProtocolEvent.onClose).toState(initialState));
        machine = builder.buildOnce(transitions).build(new SerialExecutor());

        state = new StateHandler();
        // Starting the machine with the handler is what lets process read the current state later
        // through state.getState().
        machine.start(state);
        // With a transport other than HceStackCoordinator, a key is fetched up front, so tag
        // commands can find a key before any OPEN has selected one; if fetching fails, key stays
        // null and readWriteEnabled keeps its previous value.
        if (!(transport instanceof HceStackCoordinator)) {
            machine.canTransition(onOpen, state);

            try {
                key = keyStore.getKey();
                // Only reached when getKey returned without throwing.
                readWriteEnabled = true;
            } catch (Exception e) {
                log.logInfo("Failed retrieving Key: " + e.getLocalizedMessage());
                key = null;
            }
        }
    }

    /**
     * Returns the data stored under KEY_TAG of the selected key, throwing ConnectionException when
     * no key is selected or readKeyBytes finds no such tag.
     */
    protected byte[] getKn(){
        if (key == null) {
            throw new ConnectionException("No key selected, cannot provide kN");
        }
        return readKeyBytes();
    }

    /**
     * Main entry point for all JustinProtocolLayer commands. Main logic of this class.
     *
     * @param command Command in plaintext format.
     * @param inSession If it's in a session
     * @return Response after processing command.
     */
    public byte[] process(byte[] command, boolean inSession) {
        log.logInfo("JustIN Mobile Protocol layer, identifying command for packet: " + ByteUtils.toHex(command));
        // Throws ConnectionException for a null or empty packet or an unknown first byte, before
        // any state check, so such packets never reach the switch below.
        CommandType cmd = parseCommand(command);

        try {
            ProtocolState currentState = (ProtocolState) state.getState();
            switch (currentState) {
                case READY:
                    // In READY only OPEN is served; a failed check gives a reply of the result
                    // code alone, because buildResponse drops the data when the code is not
                    // SUCCESS.
                    if (cmd == CommandType.Open) {
                        log.logInfo("JustIN Mobile Protocol layer, treating OPEN command: " + ByteUtils.toHex(command));
                        byte[] response;
                        ResultCode openResult = checkOpen(command);
                        if (openResult == ResultCode.SUCCESS) {
                            response = encodeOpenResult(handleOpen(command));
                        } else {
                            response = buildResponse(new Pair<>(openResult, new byte[0]));
                        }
                        log.logInfo("JustIN Mobile Protocol layer, responding to OPEN command: " + ByteUtils.toHex(response));
                        // Dispatched after any OPEN in READY, even one that failed its checks or
                        // found no key, so the state becomes CONNECTED either way.
                        machine.dispatch(ProtocolEvent.onOpen, state);
                        return response;
                    } else {
                        log.logInfo("JustIN Mobile Protocol layer, received something aside from OPEN when READY");
                        // Any other command in READY gets the single byte 0x01 and leaves the
                        // state unchanged.
                        return encodeOpenResult(ResultCode.GENERIC_ERROR);
                    }
                case CONNECTED:
                    switch (cmd) {
                        case Open:
                            // A second OPEN while connected is refused with 0x01 and does not
                            // change the state.
                            return encodeOpenResult(ResultCode.GENERIC_ERROR);
                        case Close:
                            log.logInfo("JustIN Mobile Protocol layer, treating CLOSE command: " + ByteUtils.toHex(command));
                            byte[] closeResponse;
                            ResultCode closeResultCode = checkClose(command);
                            if (closeResultCode == ResultCode.SUCCESS) {
                                // handleClose throws ConnectionException when no key is selected,
                                // which propagates out of process.
                                closeResponse = encodeCloseResult(handleClose(command));
                            } else {
                                closeResponse = encodeCloseResult(closeResultCode);
                            }
                            log.logInfo("JustIN Mobile Protocol layer, responding to CLOSE command: " + ByteUtils.toHex(closeResponse));
                            // Sent after the reply is built, whether or not CLOSE passed its
                            // checks, so the state returns to READY either way.
                            machine.dispatch(ProtocolEvent.onClose, state);
                            return closeResponse;
                        case ReadTag:
                            log.logInfo("JustIN Mobile Protocol layer, treating READ TAG command: " + ByteUtils.toHex(command));
                            byte[] readResponse;
                            ResultCode readResult = checkReadTag(command);
                            // On success the reply is the code byte followed by the tag data, e.g.
                            // data {AA, BB} gives {00, AA, BB}; a failure code from readTag gives
                            // the code byte alone.
                            readResponse = readResult == ResultCode.SUCCESS ? buildResponse(readTag(command, inSession)) : buildResponse(new Pair<>(readResult, new byte[0]));
                            log.logInfo("JustIN Mobile Protocol layer, responding to READ TAG command: " + ByteUtils.toHex(readResponse));
                            return readResponse;
                        case WriteTag:
                            log.logInfo("JustIN Mobile Protocol layer, treating WRITE TAG command: " + ByteUtils.toHex(command));
                            byte[] writeResponse;
                            ResultCode writeResultCode = checkWriteTag(command);
                            if (writeResultCode == ResultCode.SUCCESS) {
                                // writeTag reports its own result code; all write replies are a
                                // single byte.
                                writeResponse = encodeWriteResult(writeTag(command, inSession));
                            } else {
                                writeResponse = encodeWriteResult(writeResultCode);
                            }
                            log.logInfo("JustIN Mobile Protocol layer, responding to WRITE TAG command: " + ByteUtils.toHex(writeResponse));
                            return writeResponse;
                    }
            }
        } catch (ProtocolViolationException e) {
            log.logError("Invalid event, logic violation: " + e.getLocalizedMessage());
            throw new ConnectionException(e.getLocalizedMessage());
        }
        // Reached only when the current state matches neither case handled above.
        throw new ConnectionException("Unrecognized JustIN Mobile Protocol Stack status");
    }

    /**
     * A valid OPEN is exactly 9 bytes: 0x00 followed by an 8-byte UID.
     */
    private ResultCode checkOpen(byte[] packet) {
        ResultCode code = ResultCode.SUCCESS;

        if (packet == null) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid OPEN is null");
        } else if (packet.length != 9) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid OPEN size");
        } else if (packet[0] != (byte)0x00) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid OPEN Command value");
        }

        return code;
    }

    /**
     * The key name comes from a 10-byte challenge: the 8 UID bytes, then the first and the last
     * byte of the UID's digest, encoded with Base62Encoder; e.g. UID u0..u7 with digest d gives
     * u0..u7, d[0], d[last].
     */
    private ResultCode handleOpen(byte[] packet) {
        byte[] uid = new byte[8];
        System.arraycopy(packet, 1, uid, 0, 8);

        byte[] digest = CryptoUtils.digest(uid);

        byte[] nonce = new byte[8];
        System.arraycopy(uid, 0, nonce, 0, 8);

        byte[] challenge = new byte[10];
        System.arraycopy(nonce, 0, challenge, 0, nonce.length);
        System.arraycopy(new byte[] {digest[0], digest[digest.length - 1]}, 0, challenge, nonce.length, 2);


        ResultCode result;
        String keyName = Base62Encoder.encode(challenge);

        // Try retrieving the key
        try {
            // checkKey returns the key and its read/write flag together; both must be non-null for
            // the key to be selected.
            Pair<Key, Boolean> keyData = keyStore.checkKey(keyName);
            if (keyData.first != null && keyData.second != null) {
                key = keyData.first;
                readWriteEnabled = keyData.second;
                result = ResultCode.SUCCESS;
            } else {
                // Here the previously selected key stays in place, while the exception path below
                // sets key to null.
                result = ResultCode.NOT_FOUND;
                log.logError("Failed processing OPEN Command: Invalid key retrieved");
            }
        } catch (Exception e) {
            result = ResultCode.NOT_FOUND;
            log.logInfo("Failed processing OPEN Command: " + e.getLocalizedMessage());
            key = null;
        }

        return result;
    }

    /**
     * OPEN replies carry only the result code.
     */
    private byte[] encodeOpenResult(ResultCode result) {
        return new byte[]{result.getCode()};
    }

    /**
     * A valid CLOSE is exactly 2 bytes: 0x01 followed by the operation result byte.
     */
    private ResultCode checkClose(byte[] packet) {
        ResultCode code = ResultCode.SUCCESS;

        if (packet == null) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid CLOSE is null");
        } else if (packet.length != 2) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid CLOSE size");
        } else if (packet[0] != (byte)0x01) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid CLOSE Command value");
        }

        return code;
    }

    private ResultCode handleClose(byte[] packet) {
        if (key == null) {
            throw new ConnectionException("No key is present");
        }

        // After checkClose the packet is always 2 bytes, so the second byte always reaches
        // updateOpResult.
        if (packet.length > 1)
            updateOpResult(packet[1]);
        return ResultCode.SUCCESS;
    }

    private byte[] encodeCloseResult(ResultCode result) {
        return new byte[]{result.getCode()};
    }

    /**
     * A valid READ TAG is exactly 2 bytes: 0x02 followed by the tag number.
     */
    private ResultCode checkReadTag(byte[] packet) {
        ResultCode code = ResultCode.SUCCESS;

        if (packet == null) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid READ TAG is null");
        } else if (packet.length != 2) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid READ TAG size");
        } else if (packet[0] != (byte)0x02) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid READ TAG Command value");
        }

        return code;
    }

    private Pair<ResultCode, byte[]> readTag(byte[] command, boolean inSession) {
        if (key == null)
            throw new ConnectionException("No key is present or requested tag is not valid");

        // The single tag-number byte is wrapped as the lookup key into the selected key's
        // responses.
        ApduData tag = new ApduData(new byte[] {command[1]});

        return getTagData(tag, inSession);
    }

    /**
     * A valid WRITE TAG has at least 2 bytes: 0x03, the tag number, then zero or more data bytes.
     */
    private ResultCode checkWriteTag(byte[] packet) {
        ResultCode code = ResultCode.SUCCESS;

        if (packet == null) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid WRITE TAG is null");
        } else if (packet.length < 2) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid WRITE TAG size");
        } else if (packet[0] != (byte)0x03) {
            code = ResultCode.GENERIC_ERROR;
            log.logInfo("Invalid WRITE TAG Command value");
        }

        return code;
    }

    private ResultCode writeTag(byte[] packet, boolean inSession) {
        if (key == null)
            throw new ConnectionException("No key is present or requested tag is not valid");

        ApduData tag = new ApduData(new byte[] {packet[1]});
        // The data is everything after the first two bytes; e.g. {03, 10, AA, BB} writes {AA, BB}
        // to tag 0x10, and a 2-byte packet writes an empty array.
        byte[] tagData = new byte[packet.length - 2];

        System.arraycopy(packet, 2, tagData, 0, packet.length - 2);

        return writeTagData(tag, tagData, inSession);
    }

    private byte[] encodeWriteResult(ResultCode result) {
        return new byte[]{result.getCode()};
    }

    /**
     * Checks run in this order: an unknown tag gives NOT_FOUND, a fixed response is sent with no
     * permission check, a tag that is not READABLE gives NOT_FOUND, and outside a session
     * READ_WITHOUT_SECURITY is required or GENERIC_ERROR results; data is null only for the
     * failure codes.
     */
    private Pair<ResultCode, byte[]> getTagData(ApduData tag, boolean inSession) {
        if (key == null)
            throw new ConnectionException("Key wasn't initialized");

        log.logInfo("JustIN Mobile Protocol layer (getTagData)");

        KeyResponse response = key.getResponse(tag);

        if (response == null) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        } else if (response.isFixed()) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHex(response.getTag().value) + "): Sending " + response.getDetails());
            return new Pair<>(ResultCode.SUCCESS, response.getData());
        } else if (!response.getPermissions().contains(KeyResponse.Permission.READABLE)) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHex(response.getTag().value) + "): Tag not readable");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        } else if (!inSession && !response.getPermissions().contains(KeyResponse.Permission.READ_WITHOUT_SECURITY)) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHex(response.getTag().value) + "): READ_WITHOUT_SECURITY flag missing while not in a session");
            return new Pair<>(ResultCode.GENERIC_ERROR, null);
        }

        log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHex(response.getTag().value) + "): Sending " + response.getDetails());

        return new Pair<>(ResultCode.SUCCESS, response.getData());
    }

    /**
     * Checks run in this order: unknown tag NOT_FOUND, fixed GENERIC_ERROR, not WRITABLE
     * NOT_FOUND, and outside a session without WRITE_WITHOUT_SECURITY GENERIC_ERROR; the audit tag
     * is then handled ahead of the readWriteEnabled check, so audit writes pass even when
     * read/write is disabled.
     */
    private ResultCode writeTagData(ApduData tag, byte[] data, boolean inSession) {
        if (key == null)
            throw new ConnectionException("Key wasn't retrieved on initialization");

        log.logInfo("JustIN Mobile Protocol layer (writeTagData)");

        KeyResponse response = key.getResponse(tag);

        if (response == null) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code");
            return ResultCode.NOT_FOUND;
        } else if (response.isFixed()) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHex(response.getTag().value) + "): Forbidden");
            return ResultCode.GENERIC_ERROR;
        } else if (!response.getPermissions().contains(KeyResponse.Permission.WRITABLE)) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHex(response.getTag().value) + "): Tag not writable");
            return ResultCode.NOT_FOUND;
        } else if (!inSession && !response.getPermissions().contains(KeyResponse.Permission.WRITE_WITHOUT_SECURITY)) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHex(response.getTag().value) + "): WRITE_WITHOUT_SECURITY flag missing while not in a session");
            return ResultCode.GENERIC_ERROR;
        } else if (response.getTag().equals(new ApduData(ApduData.AUDIT_TAG))) {
            updateAudit(data);
            return ResultCode.SUCCESS;
        } else if (!readWriteEnabled && !tag.equals(new ApduData(ApduData.LEGACY_WRITE_TAG))) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHex(response.getTag().value) + "): R/W operation not enabled");
            return ResultCode.NOT_FOUND;
        }

        log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHex(response.getTag().value) + "): Got " + ByteUtils.toHex(data));

        // Data sent to the legacy write tag is stored as audit data on the audit tag, not under
        // the legacy tag itself.
        if (response.getTag().equals(new ApduData(ApduData.LEGACY_WRITE_TAG))) {
            updateLegacyAudit(data);
        } else if (response.getTag().equals(new ApduData(ApduData.AUDIT_TAG))) {
            updateAudit(data);
        } else {
            // Any other tag keeps the new data in its response, which is written back into the
            // key.
            response.setData(data);
            key.putResponse(response);
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Replaces the audit tag's data with the raw form of an AuditTrail built from the input; a
     * null or empty input throws ConnectionException out of process, while failures inside the try
     * are only logged and the caller still reports SUCCESS.
     */
    private void updateAudit(byte[] data) {
        if (key == null)
            throw new ConnectionException("Key wasn't retrieved on initialization");

        if (data == null || data.length < 1)
            throw new ConnectionException("Invalid audit and opResult size");

        try {
            KeyResponse response = key.getResponse(new ApduData(ApduData.AUDIT_TAG));
            AuditTrail auditTrail = new AuditTrail(data);
            response.setData(auditTrail.getRawData());
            key.putResponse(response);
        } catch (Exception e) {
            log.logError("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
        }
    }

    /**
     * Puts the operation result into the first byte of the audit tag's data, keeping the rest;
     * e.g. old data {05, 7F} and byte 0x00 give {00, 7F}, while empty data becomes {00}; errors
     * are only logged.
     */
    private void updateOpResult(byte data) {
        if (key == null)
            throw new ConnectionException("Key wasn't retrieved on initialization");

        try {
            KeyResponse response = key.getResponse(new ApduData(ApduData.AUDIT_TAG));
            byte[] oldData = response.getData();
            if (oldData == null || oldData.length == 0) {
                response.setData(new byte[]{data});
            } else {
                oldData[0] = data;
                response.setData(oldData);
            }

            key.putResponse(response);
            log.logInfo("JustIN Mobile Protocol layer, updateOpResult set as " + data );
        } catch (Exception e) {
            log.logError("JustIN Mobile Protocol layer,updateOpResult: " + e.getLocalizedMessage());
        }
    }

    /**
     * Turns a 29-byte legacy record into audit data: bytes 0 to 12 become TLV tag 2 and bytes 13
     * to 28 TLV tag 1, and the encoded TLVs are prefixed with the current operation result byte
     * before being wrapped in an AuditTrail.
     */
    private void updateLegacyAudit(byte[] data) {
        if (key == null)
            throw new ConnectionException("Key wasn't retrieved on initialization");

        if (data == null || data.length != 29)
            throw new ConnectionException("Invalid legacy audit size");

        try {
            KeyResponse response = key.getResponse(new ApduData(ApduData.AUDIT_TAG));
            byte[] originalData = response.getData();

            byte[] buff = new byte[13];
            System.arraycopy(data, 0, buff, 0, buff.length);
            Tlv tagPair1 = new Tlv(2L, buff);

            buff = new byte[16];
            System.arraycopy(data, 13, buff, 0, buff.length);
            Tlv tagPair2 = new Tlv(1L, buff);

            final List<Tlv> plainTlvs = new ArrayList<>();
            plainTlvs.add(tagPair1);
            plainTlvs.add(tagPair2);

            // Keeps the op result byte that updateOpResult writes, using 0 when the audit tag has
            // no data yet.
            Byte opRes = originalData.length > 0 ? originalData[0] : 0x00;

            byte[] rawTlvs = new TlvCodec().encode(plainTlvs);
            AuditTrail auditTrail =
                    new AuditTrail(ByteUtils.prependByte(opRes, rawTlvs));

            response.setData(auditTrail.getRawData());

            key.putResponse(response);
        } catch (Exception e) {
            log.logError("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
        }
    }

    /**
     * Throws ConnectionException when no key is selected or the key has no KEY_TAG response.
     */
    private byte[] readKeyBytes() {
        ApduData keyTag = new ApduData(ApduData.KEY_TAG);
        if (key == null || key.getResponse(keyTag) == null) {
            throw new ConnectionException("Key wasn't initialized");
        }

        return key.getResponse(keyTag).getData();
    }

    /**
     * A failure yields just the code byte; SUCCESS yields the code byte followed by output.second,
     * which must then be non-null.
     */
    private byte[] buildResponse(Pair<ResultCode, byte[]> output) {

        byte[] buff;
        byte[] resultCode = new byte[] {output.first.getCode()};

        if (output.first != ResultCode.SUCCESS) {
            buff = resultCode;
        } else {
            buff = new byte[resultCode.length + output.second.length];
            System.arraycopy(resultCode, 0, buff, 0, resultCode.length);
            System.arraycopy(output.second, 0, buff, resultCode.length, output.second.length);

        }

        return buff;
    }

    /**
     * Looks only at the first byte; length and content are checked later by the per-command check
     * methods.
     */
    private CommandType parseCommand(byte[] commandBytes) {
        CommandType result;

        if (commandBytes == null || commandBytes.length < 1) {
            throw new ConnectionException("Invalid JustIN Mobile Protocol Command size");
        }

        switch (commandBytes[0]) {
            case (byte) 0x00:
                result = CommandType.Open;
                log.logInfo("JustIN Mobile Protocol layer, identified command OPEN " +
                        "for packet: " + ByteUtils.toHex(commandBytes));
                break;
            case (byte) 0x01:
                result = CommandType.Close;
                log.logInfo("JustIN Mobile Protocol layer, identified command CLOSE " +
                        "for packet: " + ByteUtils.toHex(commandBytes));
                break;
            case (byte) 0x02:
                result = CommandType.ReadTag;
                log.logInfo("JustIN Mobile Protocol layer, identified command READ TAG " +
                        "for packet: " + ByteUtils.toHex(commandBytes));
                break;
            case (byte) 0x03:
                result = CommandType.WriteTag;
                log.logInfo("JustIN Mobile Protocol layer, identified command WRITE TAG " +
                        "for packet: " + ByteUtils.toHex(commandBytes));
                break;
            default:
                throw new ConnectionException("Invalid JustIN Mobile Protocol Command Tag");
        }

        return result;
    }
}
