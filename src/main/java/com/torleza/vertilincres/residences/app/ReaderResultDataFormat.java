/*
 * Maps reader result data formats to integer codes, with fromInt returning the matching constant
 * or Unknown; for example, 1 gives Standard and 0 gives Unknown.
 */
package com.torleza.vertilincres.residences.app;

public enum ReaderResultDataFormat
{
    /**
     * Standard
     */
    Standard(1),

    /**
     * Unknown
     */
    Unknown(-1);

    private final int value;

    ReaderResultDataFormat(int valueReaderPasstypeModifiersEnum)
    {
        this.value = valueReaderPasstypeModifiersEnum;
    }

    public static ReaderResultDataFormat fromInt(int value)
    {
        // The scan stops at the first match, and Unknown's own code -1 also yields Unknown.
        ReaderResultDataFormat returnValue = ReaderResultDataFormat.Unknown;
        for(ReaderResultDataFormat readerResultDataFormat : ReaderResultDataFormat.values()) {
            if(readerResultDataFormat.value == value) {
                returnValue = readerResultDataFormat;
                break;
            }
        }
        return returnValue;
    }
}
