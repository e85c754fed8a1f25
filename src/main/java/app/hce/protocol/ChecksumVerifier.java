package app.hce.protocol;

/**
 * Checks a protocol version read from a lock: two bytes, major then minor.
 */
public class ChecksumVerifier {
    public static boolean verify(byte[] version) {
        return version != null && version.length == 2;
    }
}
