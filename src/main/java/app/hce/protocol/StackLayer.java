package app.hce.protocol;

/**
 * Definición de una capa del stack
 */

public interface StackLayer {
    /**
     * Recibir un comando y devolver la respuesta del stack
     *
     * @param bytes Contenido recibido
     * @return Respuesta del stack
     */
    byte[] processApdu(byte[] bytes);

    /**
     * Se debe llamar al terminar el proceso para entregar el resultado
     */
    void complete();

    /**
     * Se debe llamar para realizar la limpieza de procesamiento, utilizar tanto ante complete
     * como eventos como desconexión remota
     */
    void cleanUp();

    /**
     * Asignar el tamaño máximo de respuesta
     *
     * @param maxLength valor a asignar
     */
    void setMaxResponseLength(int maxLength);
}
