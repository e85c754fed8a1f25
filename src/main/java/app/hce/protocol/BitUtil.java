package app.hce.protocol;

public class BitUtil {

    /**
     * Returns {@code true} if the {@code bitNum}th bit of
     * {@code b} is set, {@code false} otherwise.
     *
     * @param b The byte
     * @param bitNum The bit number
     * @return Whether bit is set
     */
    public static boolean isBitSet(byte b, int bitNum) {
        // Bit 0 is the least significant. The sign extension of b does not affect bits 0 to 7.
        return ((b >> bitNum) & 1) == 1;
    }
}
