package app.hce.protocol;

/**
 * Definición del logger (con interfaz similar a la de Android Util.Log)
 */

public interface Logger {
    /**
     * LoggerFactory always returns NoOpLogger, so implementations here see no calls.
     */
    void logError(String message);

    void logError(String message, Throwable exception);

    void logWarning(String message);

    void logWarning(String message, Throwable exception);

    void logDebug(String message);

    void logInfo(String message);
}
