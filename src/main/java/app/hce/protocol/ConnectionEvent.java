package app.hce.protocol;

/**
 * Eventos del layer de Conexión
 */

public enum ConnectionEvent implements Event {
    /**
     * Triggers for the connection layer's state machine, used through the Event interface.
     */
    unexpectedResponse,
    connectedWithServices,
    writeAppProtocol,
    readProtocolInfo,
    receivedProtocolInfo,
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck,
    disconnect
}
