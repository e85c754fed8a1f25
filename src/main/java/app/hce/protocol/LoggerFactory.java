package app.hce.protocol;

/**
 * Retorna un Logger para emplear desde el stack para loggear
 */
public class LoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return getLogger(ClassNames.getName(clazz));
    }

    /**
     * The tag is ignored. Every call returns a new NoOpLogger.
     */
    public static Logger getLogger(String tag) {
        return new NoOpLogger();
    }
}
