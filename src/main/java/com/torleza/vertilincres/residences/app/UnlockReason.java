/*
 * Maps integer unlock codes to reasons: fromInt returns the first constant, in declaration order,
 * whose value equals the code, or NotApplicable when none matches.
 */
package com.torleza.vertilincres.residences.app;

public enum UnlockReason {
    OpenedByGuestKey(0x00000001),
    OpenedByStaffKey(0x00000010),
    OpenedbySpecialKey(0x00000020),
    NotApplicable(0x00000001);
    private final int value;

    UnlockReason(int _value) { value = _value; }

    public static UnlockReason fromInt(int i) {
        UnlockReason res = UnlockReason.NotApplicable;

        for(UnlockReason type : UnlockReason.values()){
            if(type.value == i) {
                res = type;
                break;
            }
        }

        return res;
    }
}
