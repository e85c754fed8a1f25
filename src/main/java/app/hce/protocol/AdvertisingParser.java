package app.hce.protocol;

import android.util.SparseArray;

/**
 * One AD structure of a BLE advertisement; parse splits a scan record into them by AD type.
 */
public class AdvertisingParser {
    private final int type;
    private final byte[] data;

    private AdvertisingParser(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /** Length-prefixed structures (length, type, data) up to a zero length or the end. */
    public static SparseArray parse(byte[] scanRecord) {
        SparseArray<AdvertisingParser> result = new SparseArray<>();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, i + 2, data, 0, length - 1);
            result.put(type, new AdvertisingParser(type, data));
            i += 1 + length;
        }
        return result;
    }

    public static byte[] getData(AdvertisingParser structure) {
        return structure.data;
    }

    /** AD type 10: the transmit power in dBm, one signed byte. */
    public static int getTxPowerLevel(AdvertisingParser structure) {
        return structure.data.length > 0 ? structure.data[0] : 0;
    }

    /** AD type 255: the manufacturer data of a BLUEnet lock, or null if too short. */
    public static BleConnection getConnection(AdvertisingParser structure) {
        return structure.data.length >= 3 ? new BleConnection(structure.data) : null;
    }

    @Override
    public String toString() {
        return type + ":" + ByteUtils.toHex(data);
    }
}
