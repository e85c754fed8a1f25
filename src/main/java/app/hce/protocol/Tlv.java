/*
 * Pairs a numeric tag with its raw value bytes, the unit that TlvCodec encodes and decodes.
 */
package app.hce.protocol;

/**
 * A tag-length-value item.
 */
public class Tlv {
    private final long tag;
    private final byte[] value;

    public Tlv(long tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public long getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
