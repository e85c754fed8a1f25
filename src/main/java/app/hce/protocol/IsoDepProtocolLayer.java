/*
 * Answers reader APDUs for an HCE session by running each command through a small state machine
 * and handing request payloads to HceStackCoordinator. A request arrives either as one SIMPLE_REQ,
 * or as one or more MULTI_REQ chunks closed by a SIMPLE_REQ, and the reassembled payload is
 * processed in PROCESS. A reply longer than the reader's Le, which is capped at 0xC4, is split:
 * the first part goes back with status 61 XX and the rest is handed out on each GET_RESP while in
 * MULTI_SEND. A classification or state error releases the coordinator's stack, resets to SELECTED
 * and answers 6F 00.
 */
package app.hce.protocol;

/**
 * Implementación del layer ISO-7816-4
 */

public class IsoDepProtocolLayer implements StackLayer {
    /**
     * Offsets into the APDU header: CLA, INS, P1, P2 and then the Lc/Le byte at index 4.
     */
    private static final byte ISO_BYTE_CLA = 0;
    private static final byte ISO_BYTE_INS = 1;
    private static final byte ISO_BYTE_P1 = 2;
    private static final byte ISO_BYTE_P2 = 3;
    private static final byte ISO_BYTE_LC = 4;
    private static final byte ISO_SIMPLE_DATA_POS = 5;
    private static final int ISO_MIN_LENGTH = 5;
    private static final int ISO_SIMPLE_REQ_MIN = 6;
    /**
     * A SIMPLE_REQ is the 5-byte header, Lc data bytes and one trailing Le byte, hence Lc + 6.
     */
    private static final int ISO_SIMPLE_WRITE_MIN = 6;
    private static final int ISO_MULTI_DATA_POS = 5;
    /**
     * A MULTI_REQ carries no Le byte, so its exact length is Lc + 5.
     */
    private static final int ISO_MULTI_WRITE_MIN = 5;
    /**
     * Upper bound for the reply chunk size: an Le of 0xFF still yields chunks of 0xC4 = 196 bytes.
     */
    private static final int SIMPLE_MAX_LE = 0xC4;
    private static final byte CLA_SIMPLE = 0x00;
    private static final byte INS_GET_REST = (byte) 0xC0;
    private static final byte CLA_MULTI = 0x10;
    private static final byte INS_MULTI_REQ = (byte) 0xC2;
    /**
     * Standard ISO-7816-4 status words; the arrays are shared, so the getters below hand out
     * clones.
     */
    private static final byte[] ISO_OK = new byte[]{(byte) 0x90, 0x00};
    private static final byte[] ISO_UNKNOWN_FAILURE = new byte[]{(byte) 0x6F, 0x00};
    private static final byte[] ISO_INTEGRITY_ERROR = new byte[]{0x66, 0x00};
    private Logger logger = LoggerFactory.getLogger(IsoDepProtocolLayer.class);
    private byte[] pendingResponse; // Full data response (what for "Get Response" command to get all the pending response)
    private byte[] requestPayload; // Data that was sent by the reader
    private byte[] multiRequestBuffer; // Data that is being received from the reader (gets re-assembled on requestPayload before actual processing by the stack layer)
    /**
     * Stays -1 until a SIMPLE_REQ sets it, and PROCESS and MULTI_SEND both read it, so they must
     * only be reached after such a request.
     */
    private int expectedLength = -1; // Data that we can send in each reader's request
    public HceStackCoordinator stackCoordinator;
    private ProtocolStateMachine stateMachine;

    /**
     * buildStateMachine must run before resetState, because resetState calls setState on the
     * machine that buildStateMachine assigns.
     */
    public IsoDepProtocolLayer(StackVersionDetector.StackVersion stackVersion) {
        logger.logInfo("Initializing ISO-7816-4 layer");
        buildStateMachine();
        stackCoordinator = new HceStackCoordinator(stackVersion);
        resetState();
        logger.logInfo("ISO-7816-4 layer initialized");
    }

    private enum ApduLayerState implements SessionStateType {
        SELECTED,
        MULTI_RECV,
        PROCESS,
        MULTI_SEND,
    }

    private enum ApduEvent implements Event {
        onDisconnected,
        onSelect,
        onMultiReq,
        onSimpleReq,
        onMultiRsp,
        onSimpleRsp
    }

    private enum ApduCommandType {
        GET_RESP,
        SIMPLE_REQ,
        MULTI_REQ
    }

    private class ProtocolStateMachine extends StatefulComponent {
    }

    /**
     * The nesting reads as, for each target state, the events accepted from it: SELECTED goes to
     * MULTI_RECV on onMultiReq or to PROCESS on onSimpleReq; MULTI_RECV goes on to PROCESS;
     * PROCESS returns to SELECTED on onSimpleRsp or moves to MULTI_SEND on onMultiRsp;
     * onDisconnected leads back to SELECTED. The field stateMachine is assigned inside the start
     * call.
     */
    private void buildStateMachine() {
        ApduLayerState initialState = ApduLayerState.SELECTED;
        StateMachineBuilder.create(initialState)
                .buildOnce(StateMachineBuilder.transition(ApduEvent.onMultiReq).toState(ApduLayerState.MULTI_RECV)
                                .chainTo(StateMachineBuilder.transition(ApduEvent.onSimpleReq).toState(ApduLayerState.PROCESS),
                                        StateMachineBuilder.transition(ApduEvent.onDisconnected).toState(initialState)),
                        StateMachineBuilder.transition(ApduEvent.onSimpleReq).toState(ApduLayerState.PROCESS)
                                .chainTo(StateMachineBuilder.transition(ApduEvent.onSimpleRsp).toState(initialState),
                                        StateMachineBuilder.transition(ApduEvent.onMultiRsp).toState(ApduLayerState.MULTI_SEND)
                                                .chainTo(StateMachineBuilder.transition(ApduEvent.onSimpleRsp).toState(initialState),
                                                        StateMachineBuilder.transition(ApduEvent.onDisconnected).toState(initialState)),
                                        StateMachineBuilder.transition(ApduEvent.onDisconnected).toState(initialState)))
                .build(new SerialExecutor())
                .start(this.stateMachine = new ProtocolStateMachine());
    }

    /**
     * Rules: CLA 00 with INS C0 is GET_RESP, which needs P1 = P2 = 00 and Le ≥ 1, with no length
     * check. CLA 00 with any other INS is a SIMPLE_REQ of exactly Lc + 6 bytes, and its P1/P2 are
     * not checked. CLA 10 must carry INS C2 and P1 = P2 = 00 and be exactly Lc + 5 bytes. Every
     * other CLA throws. Example: 00 01 00 00 03 aa bb cc 10 has 9 = 3 + 6 bytes and is a
     * SIMPLE_REQ.
     */
    private ApduCommandType classifyCommand(byte[] data) {
        if (data.length < ISO_MIN_LENGTH)
            throw new ConnectionException("Invalid ISO-7816-4 packet length");
        switch (data[ISO_BYTE_CLA]) {
            case CLA_SIMPLE:
                if (data[ISO_BYTE_INS] == INS_GET_REST) {
                    if (data[ISO_BYTE_P1] != 0x00)
                        throw new ConnectionException("Invalid ISO-7816-4 GET_REST P1 byte");
                    if (data[ISO_BYTE_P2] != 0x00)
                        throw new ConnectionException("Invalid ISO-7816-4 GET_REST P2 byte");
                    // The masking turns the signed byte into 0..255, so Le 0x80 reads as 128
                    // rather than -128.
                    int le = data[ISO_BYTE_LC] & 0xff;
                    if (le < 1)
                        throw new ConnectionException("Invalid ISO-7816-4 GET_REST Le byte");
                    return ApduCommandType.GET_RESP;
                } else {
                    int lc = data[ISO_BYTE_LC] & 0xff;
                    if (lc < 1)
                        throw new ConnectionException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                    if (data.length != (lc + ISO_SIMPLE_WRITE_MIN))
                        throw new ConnectionException("Unknown ISO-7816-4 command");
                    return ApduCommandType.SIMPLE_REQ;
                }
            case CLA_MULTI:
                if (data[ISO_BYTE_INS] != INS_MULTI_REQ)
                    throw new ConnectionException("Invalid ISO-7816-4 MULTI_REQ INS byte");
                if (data[ISO_BYTE_P1] != 0x00)
                    throw new ConnectionException("Invalid ISO-7816-4 MULTI_REQ P1 byte");
                if (data[ISO_BYTE_P2] != 0x00)
                    throw new ConnectionException("Invalid ISO-7816-4 MULTI_REQ P2 byte");
                int lc = data[ISO_BYTE_LC] & 0xff;
                if (lc < 1)
                    throw new ConnectionException("Invalid ISO-7816-4 MULTI_REQ Lc byte");
                if (data.length != (lc + ISO_MULTI_WRITE_MIN))
                    throw new ConnectionException("Invalid ISO-7816-4 MULTI_REQ packet length");
                return ApduCommandType.MULTI_REQ;
        }
        throw new ConnectionException("Invalid ISO-7816-4 packet");
    }


    /**
     * Returns a fresh copy, so a caller that modifies the array cannot change the shared constant.
     */
    public static byte[] getFailureStatus() {
        return ISO_INTEGRITY_ERROR.clone();
    }

    private byte[] getUnknownStatus() {
        return ISO_UNKNOWN_FAILURE.clone();
    }

    private byte[] getSuccessStatus() {
        return ISO_OK.clone();
    }

    /**
     * classifyCommand has already checked that the length is exactly Lc + 6, so copying Lc bytes
     * from offset 5 stays in bounds.
     */
    private byte[] extractPayload(byte[] data) {
        if (data.length < ISO_SIMPLE_REQ_MIN)
            throw new ConnectionException("Trying to extract data but it's not long enough to have data!");
        int lc = data[ISO_BYTE_LC] & 0xff;
        if (lc < 1)
            throw new ConnectionException("Trying to extract data but size is invalid!");
        byte[] result = new byte[lc];
        System.arraycopy(data, ISO_SIMPLE_DATA_POS, result, 0, lc);
        return result;
    }


    /**
     * Builds the data followed by 61 XX, where XX is the count of bytes still pending, capped at
     * 0xFF: 104 pending gives 61 68, while 500 pending gives 61 FF.
     */
    private byte[] appendGetResponseStatus(byte[] data, int pending) {
        byte b = (pending > 255) ? (byte) 0xFF : (byte) pending;
        byte[] statusBytes = new byte[]{0x61, b};
        byte[] finalResult = new byte[data.length + 2];
        System.arraycopy(data, 0, finalResult, 0, data.length);
        System.arraycopy(statusBytes, 0, finalResult, data.length, 2);
        return finalResult;
    }

    private byte[] appendSuccessStatus(byte[] data) {
        byte[] statusBytes = getSuccessStatus();
        byte[] finalResult = new byte[data.length + 2];
        System.arraycopy(data, 0, finalResult, 0, data.length);
        System.arraycopy(statusBytes, 0, finalResult, data.length, 2);
        return finalResult;
    }

    /**
     * Drops any half-received request and undelivered reply; requestPayload is left as it is
     * because every SIMPLE_REQ overwrites it before PROCESS reads it.
     */
    private void resetState() {
        stateMachine.setState(ApduLayerState.SELECTED);
        multiRequestBuffer = null;
        pendingResponse = null;
        expectedLength = -1;
    }

    /**
     * Unlike resetState, this keeps the buffers and expectedLength; each is rewritten by the next
     * request from SELECTED before it is read again.
     */
    @Override
    public void cleanUp() {
        logger.logDebug("ISO-7816-4 layer, performing full-stack cleanUp");
        stackCoordinator.release();
        stateMachine.setState(ApduLayerState.SELECTED);
    }

    /**
     * Procesar un comando ISO-7816-4 según el estado actual del layer
     *
     * @param data comando recibido del lector
     * @return la respuesta con sus bytes de estado
     */
    @Override
    public byte[] processApdu(byte[] data) {
        // Stays the answer if no branch assigns one.
        byte[] result = getUnknownStatus();

        boolean processComplete = false;
        // Usually one pass. A completed request dispatches onSimpleReq and continues, so the same
        // call runs PROCESS and returns the stack's answer. A new request in MULTI_SEND first drops
        // the pending response and continues, which makes three passes at most.
        while (!processComplete) {
            // Read again on every pass so that a dispatch made before continue, such as
            // onSimpleReq, takes effect in the next pass.
            ApduLayerState currentState = (ApduLayerState) stateMachine.getState();
            try {
                // Every pass classifies the same command again, so the PROCESS pass also runs the
                // checks; there the command itself is not used and the stack gets requestPayload.
                ApduCommandType commandType = classifyCommand(data);
                switch (currentState) {
                    case SELECTED:
                        logger.logInfo("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.toHex(data));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                logger.logInfo("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Obtener el Le y validarlo
                                int le = data[data.length - 1] & 0xff;
                                if (le < 1)
                                    throw new ConnectionException("Invalid Le size!");
                                // Si supera el "max response length", se usará ese max length.
                                expectedLength = (le < SIMPLE_MAX_LE) ? le : SIMPLE_MAX_LE;
                                this.requestPayload = extractPayload(data);
                                this.stateMachine.dispatch(ApduEvent.onSimpleReq);
                                // Volver a iterar para procesar la petición en el estado PROCESS
                                continue;
                            case GET_RESP:
                                logger.logInfo("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                throw new ConnectionException("Invalid command!");
                            case MULTI_REQ:
                                logger.logInfo("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // First chunk of a segmented request: the data is buffered and 90
                                // 00 is answered with no data, while the reader sends further
                                // chunks.
                                int lc = data[ISO_BYTE_LC] & 0xff;
                                if (lc < 1)
                                    throw new ConnectionException("Invalid Lc size!");
                                multiRequestBuffer = new byte[lc];
                                System.arraycopy(data, ISO_MULTI_DATA_POS, multiRequestBuffer, 0, lc);
                                result = getSuccessStatus();
                                this.stateMachine.dispatch(ApduEvent.onMultiReq);
                                break;
                        }
                        break;
                    case MULTI_RECV:
                        logger.logInfo("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.toHex(data));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                logger.logInfo("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                int lc = data[ISO_BYTE_LC] & 0xff;
                                if (lc < 1)
                                    throw new ConnectionException("Invalid Lc size!");
                                int le = data[data.length - 1] & 0xff;
                                if (le < 1)
                                    throw new ConnectionException("Invalid Le size!");
                                // Si supera el "max response length", se usará ese max length.
                                expectedLength = (le < SIMPLE_MAX_LE) ? le : SIMPLE_MAX_LE;
                                // Joins the buffered chunks with this final chunk: 240 buffered
                                // bytes plus Lc = 60 give a 300-byte payload.
                                byte[] fullBuffer = new byte[multiRequestBuffer.length + lc];
                                System.arraycopy(multiRequestBuffer, 0, fullBuffer, 0, multiRequestBuffer.length);
                                System.arraycopy(data, ISO_MULTI_DATA_POS, fullBuffer, multiRequestBuffer.length, lc);
                                this.requestPayload = fullBuffer;
                                // Cleared so the next segmented request starts from an empty
                                // buffer.
                                this.multiRequestBuffer = null;
                                this.stateMachine.dispatch(ApduEvent.onSimpleReq);
                                // Volver a iterar para procesar la petición en el estado PROCESS
                                continue;
                            case GET_RESP:
                                logger.logInfo("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                throw new ConnectionException("Invalid command!");
                            case MULTI_REQ:
                                logger.logInfo("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                // A further chunk only grows the buffer; no event is dispatched,
                                // so the state stays MULTI_RECV.
                                int length = data[ISO_BYTE_LC] & 0xff;
                                if (length < 1)
                                    throw new ConnectionException("Invalid Lc size!");
                                fullBuffer = new byte[multiRequestBuffer.length + length];
                                System.arraycopy(multiRequestBuffer, 0, fullBuffer, 0, multiRequestBuffer.length);
                                System.arraycopy(data, ISO_MULTI_DATA_POS, fullBuffer, multiRequestBuffer.length, length);
                                multiRequestBuffer = fullBuffer;
                                result = getSuccessStatus();
                                break;
                        }
                        break;
                    case PROCESS:
                        logger.logInfo("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.toHex(data));
                        // Throws ConnectionException when the coordinator's stack was released,
                        // which the catch below turns into 6F 00; after any earlier error, later
                        // requests that reach PROCESS get this answer too.
                        byte[] resultData = stackCoordinator.processStackData(requestPayload);
                        // Example with expectedLength = 196 and a 300-byte reply: 196 bytes go
                        // back with 61 68, the other 104 are kept in pendingResponse, and the
                        // state moves to MULTI_SEND.
                        if (resultData.length > expectedLength) {
                            byte[] truncatedResponse = new byte[expectedLength];
                            System.arraycopy(resultData, 0, truncatedResponse, 0, expectedLength);
                            pendingResponse = new byte[resultData.length - expectedLength];
                            System.arraycopy(resultData, expectedLength, pendingResponse, 0, resultData.length - expectedLength);
                            result = appendGetResponseStatus(truncatedResponse, resultData.length - expectedLength);
                            this.stateMachine.dispatch(ApduEvent.onMultiRsp);
                        } else {
                            result = appendSuccessStatus(resultData);
                            this.stateMachine.dispatch(ApduEvent.onSimpleRsp);
                        }
                        logger.logInfo("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.toHex(result));
                        break;
                    case MULTI_SEND:
                        logger.logInfo("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.toHex(data));
                        // GET_RESP is accepted only here; it throws in SELECTED and MULTI_RECV.
                        if (commandType != ApduCommandType.GET_RESP) {
                            // A new request replaces the pending response and is handled from SELECTED.
                            resetState();
                            continue;
                        }
                        // Chunks keep the size set by the original request, whatever Le the
                        // GET_RESP carries: 104 pending with 196 allowed returns all of it with 90
                        // 00 and goes back to SELECTED.
                        if (pendingResponse.length > expectedLength) {
                            byte[] truncated = new byte[expectedLength];
                            System.arraycopy(pendingResponse, 0, truncated, 0, expectedLength);
                            byte[] remaining = new byte[pendingResponse.length - expectedLength];
                            System.arraycopy(pendingResponse, expectedLength, remaining, 0, pendingResponse.length - expectedLength);
                            result = appendGetResponseStatus(truncated, (pendingResponse.length - expectedLength));
                            pendingResponse = remaining;
                        } else {
                            result = appendSuccessStatus(pendingResponse);
                            this.stateMachine.dispatch(ApduEvent.onSimpleRsp);
                        }
                        logger.logInfo("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.toHex(result));
                        break;
                }
                processComplete = true;
            } catch (ProtocolViolationException e) {
                logger.logError("ISO-7816-4 layer, event logic violation: " + e.getLocalizedMessage());
                stackCoordinator.release();
                resetState();
                result = getUnknownStatus();
                processComplete = true;
            } catch (ConnectionException e) {
                logger.logError("ISO-7816-4 layer, runtime exception: " + e.getLocalizedMessage());
                stackCoordinator.release();
                resetState();
                result = getUnknownStatus();
                processComplete = true;
            }
        }
        return result;
    }

    /**
     * Passes on to the coordinator, which reports the key's result to the configured callback.
     */
    @Override
    public void complete() {
        stackCoordinator.completeSession();
    }

    /**
     * Forwarded to the coordinator only; APDU chunking here uses expectedLength, not this value.
     */
    @Override
    public void setMaxResponseLength(int maxResponseLength) {
        stackCoordinator.setMaxResponseLength(maxResponseLength);
    }
}
