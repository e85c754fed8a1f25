package app.hce.protocol;

import java.util.Arrays;

/**
 * Detector de la versión del stack a partir del comando SELECT AID de ISO-7816-4
 */

public class StackVersionDetector {
    private Logger logger = LoggerFactory.getLogger(StackVersionDetector.class);

    /**
     * Copies the last two bytes; the caller must guarantee length of at least 2.
     * parseSelectCommand ensures at least 6.
     */
    private byte[] extractStatusBytes(byte[] data) {
        byte[] statusBytes = new byte[2];
        System.arraycopy(data, data.length - 2, statusBytes, 0, 2);
        return statusBytes;
    }

    /**
     * Requires header 00 A4 04 00, Lc of at least 1 and no trailing Le. The version is read from
     * the last two bytes of the AID. Example: 00 A4 04 00 02 01 00 is 7 bytes (2 + 5), and the
     * last bytes 01 00 give STACK_0100.
     */
    private StackVersion parseSelectCommand(byte[] data) {
        if (data.length < 5)
            throw new RuntimeException("Invalid ISO-7816-4 packet length"); // Si no tiene la longitud mínima para SELECT no continuar
        // Analizar si es el comando SELECT de ISO-7816-4 (si no lo es levanta una excepción)
        if (data[0] != 0x00)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        // Without the cast, the byte is promoted to int (-92) and compared with 164, so it would
        // never match.
        if (data[1] != (byte) 0xA4) // ISO escribe 0xA4 no valor negativo
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        if (data[2] != 0x04)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");
        if (data[3] != 0x00)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");

        int lc = data[4] & 0xff;
        if (lc < 1)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");
        if (data.length != lc + 5)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");

        byte[] lastStatus = extractStatusBytes(data);
        if (Arrays.equals(lastStatus, HexUtils.decode(StackVersion.STACK_0100.hexCode))) {
            logger.logInfo("Select stack version is " + StackVersion.STACK_0100.hexCode);
            return StackVersion.STACK_0100;
        } else {
            logger.logInfo("Unknown stack version announced: " + ByteUtils.toHex(lastStatus));
            return StackVersion.STACK_UNKNOWN;
        }
    }

    /**
     * Revisa el comando SELECT AID de ISO-7816-4 y determina la versión del stack anunciada.
     *
     * @param data el comando SELECT AID recibido
     */
    public StackVersion detectVersion(byte[] data) {
        // Never throws: any failure, including a null array, yields STACK_UNKNOWN.
        try {
            return parseSelectCommand(data);
        } catch (Exception e) {
            logger.logError("Error determining stack version: " + e.getLocalizedMessage());
            return StackVersion.STACK_UNKNOWN;
        }
    }

    /**
     * Versiones del stack
     */
    public enum StackVersion {
        /**
         * Versión desconocida
         */
        STACK_UNKNOWN("FFFF"),

        STACK_0100("0100");

        private final String hexCode;

        StackVersion(String hexCode) {
            this.hexCode = hexCode;
        }

        /**
         * These are the same values as ISO_OK and ISO_UNKNOWN_FAILURE in IsoDepProtocolLayer.
         */
        public byte[] getStatusBytes() {
            return (this == STACK_0100) ? new byte[]{(byte) 0x90, 0x00} : new byte[]{(byte) 0x6F, 0x00};
        }
    }
}
