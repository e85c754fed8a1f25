/*
 * Turns a byte array into text over a 62-character alphabet by reading six bits at a time from a
 * BitStream. A group whose top five bits are 11110 or 11111 would need symbols 60 to 63, so it is
 * written as symbol 60 or 61 and one bit is pushed back to start the next group. A short final
 * group is shifted down before lookup.
 */
package app.hce.protocol;

import numeric.SmallInteger;

public class Base62Encoder {

    private static String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String encode(byte[] data) {
        StringBuffer encoded = new StringBuffer();
        BitStream stream = new BitStream(data);
        int index;
        SmallInteger bits[] = new SmallInteger[1];

        while (true) {
            bits[0] = SmallInteger.valueOf(0);
            index = stream.readBits(bits, 0, 6);
            // check if we got to the end of the stream
            if (index != 6)
                break;

            // 31 and 30 in the upper bits are written as 61 and 60, and the last bit read is given back
            if (SmallInteger.valueOf((bits[0].intValue() >> 3)).byteValue() == 31) {
                encoded.append(alphabet.charAt(61));
                stream.seek(-1, BitStream.Whence.CUR);
                continue;
            } else if (SmallInteger.valueOf((bits[0].intValue() >> 3)).byteValue() == 30) {
                encoded.append(alphabet.charAt(60));
                stream.seek(-1, BitStream.Whence.CUR);
                continue;
            }

            // Shifting by 2 keeps the six bits read; groups that would give 60 to 63 were handled
            // above, so the index here is 0 to 59.
            index = SmallInteger.valueOf((bits[0].intValue() >> 2)).intValue();
            encoded.append(alphabet.charAt(index));
        }
        // index holds the bit count of the last short read; e.g. 2 leftover bits are shifted right
        // by 6, giving a value of 0 to 3.
        if (index != 0) {
            index = SmallInteger.valueOf((bits[0].intValue() >> SmallInteger.valueOf(8 - index).byteValue())).intValue();
            encoded.append(alphabet.charAt(index));
        }

        return encoded.toString();
    }

}
