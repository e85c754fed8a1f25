package app.hce.protocol;

/**
 * An event fired in a state that has no transition for it.
 */
public class ProtocolViolationException extends RuntimeException {

    public ProtocolViolationException(String message) {
        super(message);
    }
}
