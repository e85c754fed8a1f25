// Stand-in for the lock SDK's BLE constants (no public artifact): only what app/hce/protocol calls.
package ble;

public class LegacyDevice {
    /** The locks' GATT service B6E60001-E2E3-BC82-4C72-929D0D29CA17, little-endian as advertised. */
    public static final byte[] SERVICE_UUID = {
            0x17, (byte) 0xCA, 0x29, 0x0D, (byte) 0x9D, (byte) 0x92, 0x72, 0x4C,
            (byte) 0x82, (byte) 0xBC, (byte) 0xE3, (byte) 0xE2, 0x01, 0x00, (byte) 0xE6, (byte) 0xB6};
}
