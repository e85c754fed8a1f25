package app.hce.protocol;

import java.util.Arrays;

/**
 * A tag of a key: its bytes (no leading zeros), compared by content and ordered as unsigned bytes.
 */
public class ApduData implements Comparable<ApduData> {
    public static final byte[] FIRST_REQUIRED_TAG = {0x01};
    public static final byte[] SECOND_REQUIRED_TAG = {0x02};
    public static final byte[] THIRD_REQUIRED_TAG = {0x03};
    public static final byte[] FIRST_RESERVED_TAG = {0x04};
    public static final byte[] SECOND_RESERVED_TAG = {0x05};
    public static final byte[] STATUS_TAG = {0x06};
    public static final byte[] AUDIT_TAG = {0x07};
    /** The opening result is kept with the audit record. */
    public static final byte[] EMPTY = AUDIT_TAG;
    public static final byte[] LEGACY_WRITE_TAG = {0x08};
    public static final byte[] KEY_TAG = {0x09};
    /** The key's identity, sent when a BLE connection announces the app protocol. */
    public static final byte[] DEFAULT_COMMAND = FIRST_REQUIRED_TAG;
    public static final byte[] PERMISSION_TAG = {0x20};

    public final byte[] value;

    public ApduData(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApduData && Arrays.equals(value, ((ApduData) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public int compareTo(ApduData other) {
        if (value.length != other.value.length) {
            return value.length - other.value.length;
        }
        for (int i = 0; i < value.length; i++) {
            int d = (value[i] & 0xff) - (other.value[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
