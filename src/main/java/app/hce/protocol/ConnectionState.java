package app.hce.protocol;

/**
 * Enum con los estados de la conexión
 */
public enum ConnectionState implements SessionStateType {
    /**
     * States of the connection layer; ConnectionEvent holds the matching triggers.
     */
    IDLE,
    CONNECTING,
    CONNECTED_WITH_SERVICES,
    WRITE_APP_PROTOCOL,
    READ_PROTOCOL_INFO,
    HANDLE_PROTOCOL_VERSION,
    WRITE_IDD_AND_AT,
    READ_RANDOM_NONCE,
    ENABLE_INDICATION,
    WRITE_SIGNED_RANDOM,
    PROCESS_OK
}
