package com.torleza.vertilincres.residences.app;

/**
 * Reads the status payload that a reader returns when a connection closes
 * (OpeningResult.getStatusPayload()). Layout, one byte each unless noted:
 * <pre>
 *  [0]    data format (ReaderResultDataFormat; only Standard is read)
 *  [1]    reader battery status (ReaderBatteryStatus, signed)
 *  [2]    1 when the door unlocked, 0 when it did not
 *  [3]    detailed reason: DetailedUnlockReason when unlocked, else DetailedDidNotUnlockReason
 *  [4..7] door id, unsigned big-endian
 * </pre>
 */
public final class ByteArrayHelper {

    private static final int FORMAT = 0;
    private static final int BATTERY = 1;
    private static final int UNLOCKED = 2;
    private static final int REASON = 3;
    private static final int DOOR_ID = 4;
    private static final int LENGTH = 8;

    private ByteArrayHelper() {
    }

    /** True when the payload is long enough and in the Standard format. */
    public static boolean containsData(byte[] payload) {
        return payload != null
                && payload.length >= LENGTH
                && ReaderResultDataFormat.fromInt(payload[FORMAT]) == ReaderResultDataFormat.Standard;
    }

    public static String DoorId(byte[] payload) {
        long id = 0;
        for (int i = DOOR_ID; i < DOOR_ID + 4; i++) {
            id = (id << 8) | (payload[i] & 0xFF);
        }
        return String.valueOf(id);
    }

    public static ReaderBatteryStatus ReaderBatteryStatus(byte[] payload) {
        return ReaderBatteryStatus.fromInt(payload[BATTERY]);
    }

    public static boolean didUnlock(byte[] payload) {
        return payload[UNLOCKED] == 1;
    }

    public static DetailedUnlockReason DetailedUnlockReason(byte[] payload) {
        return DetailedUnlockReason.fromInt(payload[REASON]);
    }

    public static DetailedDidNotUnlockReason DetailedDidNotUnlockReason(byte[] payload) {
        return DetailedDidNotUnlockReason.fromInt(payload[REASON]);
    }
}
