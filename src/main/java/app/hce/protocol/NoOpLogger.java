package app.hce.protocol;

/**
 * Logger que no realiza ninguna acción
 */

public class NoOpLogger implements Logger {
    /**
     * Every method discards its input, including any Throwable. Callers still build the message
     * strings before calling.
     */
    @Override
    public void logError(String message) {
        // NoOp
    }

    @Override
    public void logError(String message, Throwable exception) {
        // NoOp
    }

    @Override
    public void logWarning(String message) {
        // NoOp
    }

    @Override
    public void logWarning(String message, Throwable exception) {
        // NoOp
    }

    @Override
    public void logDebug(String message) {
        // NoOp
    }

    @Override
    public void logInfo(String message) {
        // NoOp
    }
}
