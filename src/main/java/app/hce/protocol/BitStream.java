package app.hce.protocol;

import numeric.SmallInteger;

public class BitStream {

    public enum Whence {
        SET, CUR, END
    }

    private int[] bits;
    private int bitPosition;

    /**
     * Creates a new instance of the bit stream from
     * the supplied buffer.
     *
     * @param buf Buffer to convert and wrap
     */
    BitStream(byte[] buf){
        // Bytes are stored sign-extended, e.g. 0xFF becomes -1. readBits casts back to byte, so
        // only the low eight bits matter.
        this.bits = new int[buf.length];

        for (int i=0; i<buf.length; i++){
            this.bits[i] = (int )buf[i];
        }

        this.bitPosition = 0;
    }

    /**
     * Retrieves the size of the bit stream
     * @return The size in bits
     */
    public int getSizeInBits() {
        return bits.length * 8;
    }

    /**
     * Seek to a position within the bit stream.
     *
     * @param offset The bit offset to seek to
     * @param whence The location from which the offset is to be interpreted. Can be
     *               either of {@code Whence.SET} (seek relative to the start
     *               of the stream), {@code Whence.CUR}
     *               (seek relative to the current read position) or
     *               {@code Whence.END} (seek relative to the end
     *               of the stream).
     * @return The actual bit position this {@code BitStream}
     *         is pointing to after seeking
     */
    public int seek(int offset, Whence whence) {
        // No bounds are applied, so the position may end up negative or past the end. END with -8
        // points at the start of the last byte.
        switch(whence){
            case CUR:
                bitPosition += offset;

                break;
            case SET:
                bitPosition = offset;

                break;
            case END:
                bitPosition = getSizeInBits() + offset;

                break;
        }

        return bitPosition;
    }

    /**
     * Reads requested number of bits and stores them into
     * the supplied buffer.
     *
     * @param buf Buffer to store bits read
     * @param bitOffset Offset from the current position to start reading at
     * @param bitCount Number of bits to read
     * @return Number of bits read
     */
    public int readBits(SmallInteger[] buf, int bitOffset, int bitCount){
        // Output is written most significant bit first, starting at bit 7 of buf[0] whatever the
        // source offset. Entries of buf must be non-null, and bits after the last one written keep
        // their values.
        SmallInteger dstByteIndex = SmallInteger.valueOf(0);
        SmallInteger dstBitOffset = SmallInteger.valueOf(0);

        // Absolute bit index, split into a byte and a bit within it. For example, position 3 plus
        // offset 10 gives index 13, which is byte 1, bit 5 counted from the top.
        int tmpSrcBitIndex = bitPosition + bitOffset;
        int srcByte = tmpSrcBitIndex >> 3;

        SmallInteger srcByteIndex = SmallInteger.valueOf(srcByte);
        SmallInteger srcBitOffset = SmallInteger.valueOf(tmpSrcBitIndex - (srcByte << 3));


        int srcIndex = tmpSrcBitIndex;
        // Stops early at the end of the stream, so fewer than bitCount bits may be read.
        while(srcIndex < (bitPosition + bitOffset + bitCount) && srcIndex < this.getSizeInBits()){
            if (BitUtil.isBitSet((byte )bits[srcByteIndex.intValue()], 7-srcBitOffset.byteValue())) {
                // Source bit 0 of a byte is its most significant bit.
                buf[dstByteIndex.intValue()] = SmallInteger.valueOf((buf[dstByteIndex.intValue()].intValue() | (1 << (7 - dstBitOffset.intValue()))) & 0xFF);
            } else {
                // 0xFF minus the mask clears just the target bit within the byte.
                buf[dstByteIndex.intValue()] = SmallInteger.valueOf((buf[dstByteIndex.intValue()].intValue() & (0xFF - (1 << (7 - dstBitOffset.intValue())))) & 0xFF);
            }

            srcIndex++;

            srcBitOffset = srcBitOffset.intValue() == 7 ? SmallInteger.valueOf(0) : srcBitOffset.add(SmallInteger.valueOf(1));

            if(srcBitOffset.intValue() == 0){
                srcByteIndex = srcByteIndex.add(SmallInteger.valueOf(1));
            }

            if(dstBitOffset.intValue() == 7) {
                dstBitOffset = SmallInteger.valueOf(0);
                dstByteIndex = dstByteIndex.add(SmallInteger.valueOf(1));
            } else {
                dstBitOffset = dstBitOffset.add(SmallInteger.valueOf(1));
            }
        }

        // Bits actually copied; zero when the start lies at or past the end.
        int numRead = srcIndex - bitPosition - bitOffset;

        // The position moves past both the offset and the bits read.
        bitPosition = srcIndex;

        return numRead;
    }
}
