package app.hce.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Clase para definir los "transportes" soportados en la librería
 */

public class TransportSettings {
    /**
     * volatile is required by the double-checked locking below, so other threads see a fully built
     * instance.
     */
    private static volatile TransportSettings instance;
    private static Map<Transport, Boolean> enabledTransports;

    private TransportSettings() {
        enabledTransports = new HashMap<>();
    }

    /**
     * Crea la instancia y el mapa de transportes si aún no existen
     */
    private static void ensureInitialized() {
        // The unsynchronized check skips locking once the instance exists. The second check stops
        // two threads from both creating it.
        if (instance == null) {
            synchronized (TransportSettings.class) {
                if (instance == null) {
                    instance = new TransportSettings();
                    enabledTransports = new HashMap<>();
                }
            }
        }
    }

    /**
     * Indica la disponibilidad de un tipo Transport en el que se soporta el protocolo
     *
     * @param transport Transport a utilizar
     * @param enabled   si el Transport está habilitado
     */
    public static void setEnabled(Transport transport, boolean enabled) {
        ensureInitialized();
        enabledTransports.put(transport, enabled);
    }

    /**
     * Indica la disponibilidad del tipo Transport de lectura
     *
     * @param transport Transport a consultar
     * @return si el Transport está habilitado
     */
    public static boolean isEnabled(Transport transport) {
        ensureInitialized();
        // containsKey avoids unboxing null. Transports never set read as disabled.
        return enabledTransports.containsKey(transport) && enabledTransports.get(transport);
    }

    public enum Transport {
        None,
        HCE,
        BLE
    }
}
