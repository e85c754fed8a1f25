/*
 * Maps reader battery states to fixed integer codes and back. fromInt scans values() for the first
 * matching code and returns NotApplicable for anything unmatched: for example, 1 gives Warning and
 * 5 gives NotApplicable.
 */
package com.torleza.vertilincres.residences.app;

public enum ReaderBatteryStatus
{
    /**
     * Good.
     */
    Good(0),

    /**
     *  Warning.
     */
    Warning(1),

    /**
     * Critical.
     */
    Critical(2),

    /**
     * N/A
     */
    NotApplicable(-1);

    private final int value;

    ReaderBatteryStatus(int valueReaderPasstypeModifiersEnum)
    {
        this.value = valueReaderPasstypeModifiersEnum;
    }

    /**
     * Get the battery status value as Integer.
     *
     * @return Integer value.
     */
    public Integer getValueBatteryStatus()
    {
        // The stored int is boxed to Integer on return.
        return this.value;
    }

    public static ReaderBatteryStatus fromInt(int value)
    {
        // NotApplicable holds -1 itself, so fromInt(-1) and any unknown code return the same
        // constant.
        ReaderBatteryStatus returnValue = ReaderBatteryStatus.NotApplicable;
        for(ReaderBatteryStatus readerBatteryStatus : ReaderBatteryStatus.values()) {
            if(readerBatteryStatus.value == value) {
                returnValue = readerBatteryStatus;
                break;
            }
        }
        return returnValue;
    }
}
