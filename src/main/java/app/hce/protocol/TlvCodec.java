/*
 * Turns a list of Tlv items into one byte stream and back, writing each item as tag, length and
 * value in that order. encode accepts only tags from 0 to 0xff. decode and decodeFrom read items
 * until the end of the array, so every byte after the offset must belong to a TLV item.
 */
package app.hce.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads TLV lists: a one-byte tag, a BER length (under 0x80 in one byte, else 0x81 or
 * 0x82 and one or two length bytes), then the value.
 */
public class TlvCodec {

    public byte[] encode(List<Tlv> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Tlv tlv : tlvs) {
            // The tag is written as a single byte, so a larger or negative tag is refused instead
            // of being cut short.
            if (tlv.getTag() < 0 || tlv.getTag() > 0xff) {
                throw new IllegalArgumentException("TLV tag out of range: " + tlv.getTag());
            }
            int length = tlv.getValue().length;
            out.write((int) tlv.getTag());
            // Example: a 200-byte value gets the length bytes 0x81 0xC8, and a 300-byte value gets
            // 0x82 0x01 0x2C.
            if (length < 0x80) {
                out.write(length);
            } else if (length < 0x100) {
                out.write(0x81);
                out.write(length);
            } else {
                out.write(0x82);
                out.write(length >> 8);
                out.write(length & 0xff);
            }
            out.write(tlv.getValue(), 0, length);
        }
        return out.toByteArray();
    }

    public List<Tlv> decode(byte[] data) {
        return decodeFrom(data, 0);
    }

    public List<Tlv> decodeFrom(byte[] data, int offset) {
        List<Tlv> result = new ArrayList<>();
        int i = offset;
        while (i < data.length) {
            long tag = data[i++] & 0xff;
            int length = data[i++] & 0xff;
            if (length == 0x81) {
                length = data[i++] & 0xff;
            } else if (length == 0x82) {
                length = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
                i += 2;
            } else if (length > 0x7f) {
                throw new IllegalArgumentException("Invalid TLV length at " + (i - 1));
            }
            // The value must fit inside the array; a length that reaches past the end throws
            // instead of returning a short value.
            if (i + length > data.length) {
                throw new IllegalArgumentException("TLV value past the end at " + i);
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i, value, 0, length);
            i += length;
            result.add(new Tlv(tag, value));
        }
        return result;
    }
}
