package app.hce.protocol;

import errors.BleErrorStatus;

/**
 * Context of a BLE session's state machine: the session key and the error that ends the session.
 */
public class SessionBase extends StatefulComponent {
    public byte[] sessionKey;
    public BleErrorStatus errorStatus;
}
