package app.hce.protocol;

import keys.Key;

/**
 * Eventos de conexión (no "streaming")
 */

public interface ConnectionCallback {
    /**
     * Conexión con dispositivo
     */
    void onConnected();

    /**
     * Dispositivo encontrado
     *
     * @param bleDeviceInfo información parcial del dispositivo BLE
     */
    void onDeviceFound(BleDeviceInfo bleDeviceInfo);

    /**
     * Eventos de lectura de llaves (abrir puerta)
     *
     * @param key    info de la llave leída
     * @param rssi   info de bluetooth de la señal
     * @param result interfaz a la que notificar sobre la finalización (o no) del proceso de apertura
     */
    void onKeyAuthorized(Key key, int rssi, OpeningListener result);
}
