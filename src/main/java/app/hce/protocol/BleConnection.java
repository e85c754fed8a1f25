package app.hce.protocol;

/**
 * The manufacturer data a BLUEnet lock advertises: a 16-bit company id (little-endian), then a
 * flags byte: bit 0 proximity reader, bit 1 connected to the network, bit 2 ready, bits 4-7 state.
 */
public class BleConnection {
    static final int COMPANY_ID = 0x0A5E;

    private final int companyId;
    private final int flags;

    BleConnection(byte[] data) {
        companyId = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        flags = data[2] & 0xff;
    }

    public boolean isManufacturerMatch() {
        return companyId == COMPANY_ID;
    }

    public boolean isProximity() {
        return (flags & 0x01) != 0;
    }

    public boolean isConnected() {
        return (flags & 0x02) != 0;
    }

    public int getState() {
        return flags >> 4;
    }

    public BleConnection getProtocol() {
        return this;
    }

    public boolean isReady() {
        return (flags & 0x04) != 0;
    }
}
