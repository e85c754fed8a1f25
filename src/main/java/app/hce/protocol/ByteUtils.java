package app.hce.protocol;

/**
 * Byte array helpers: hex text, joining, big-endian numbers and one-byte rotation.
 */
public class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    /** The encoded form of a key, which keys.Key reads back with HexUtils.decode. */
    public static String encodeToString(byte[] data) {
        return toHex(data);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] prependByte(Byte first, byte[] data) {
        return concat(new byte[]{first}, data);
    }

    public static long toLong(byte[] data) {
        long value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static byte[] toBytes(long value) {
        byte[] out = new byte[8];
        for (int i = 7; i >= 0; i--) {
            out[i] = (byte) value;
            value >>>= 8;
        }
        return out;
    }

    /** Moves every byte one place: RIGHT puts the last byte first, LEFT the first byte last. */
    public static byte[] rotate(byte[] data, Direction direction) {
        byte[] out = new byte[data.length];
        if (direction == Direction.RIGHT) {
            System.arraycopy(data, 0, out, 1, data.length - 1);
            out[0] = data[data.length - 1];
        } else {
            System.arraycopy(data, 1, out, 0, data.length - 1);
            out[data.length - 1] = data[0];
        }
        return out;
    }
}
