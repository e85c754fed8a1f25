/*
 * Unchecked exception carrying only a message, for protocol errors.
 */
package app.hce.protocol;

public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }
}
