package app.hce.protocol;

/**
 * Eventos del layer de Conexión
 */

public enum ConnectionEvent implements Trigger {
    /**
     * Triggers for the connection layer's state machine, used through the Trigger interface.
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
