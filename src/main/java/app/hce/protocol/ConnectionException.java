/*
 * Unchecked exception carrying only a message, for connection errors.
 */
package app.hce.protocol;

public class ConnectionException extends RuntimeException {

    public ConnectionException(String message) {
        super(message);
    }
}
