package com.torleza.vertilincres.residences.app;

/**
 * Why a reader refused to unlock, as reported in the reader status payload (see ByteArrayHelper). The
 * constant names are the keys of ExampleActivity.translateDidNotUnlockReason, spelling included.
 */
public enum DetailedDidNotUnlockReason {
    KeyBlockedBecauseOfDoorBatteryLevel(0),
    KeyGroupIsBlocked(1),
    KeyIsCancelled(2),
    KeyRefusedDurToPINCode(3),
    KeyHasNoAccessToThisRoom(4),
    KeyBlockedByAccessRules(5),
    KeyIsNotValidYet(6),
    KeyHasExpired(7),
    KeyNotValidAtthisTimeOfDay(8),
    KeyRefusedBecauseDoorIsNotLocked(9),
    KeyHasNoAccesstoThisFacility(10),
    KeyBlockedBecauseOfDeadBolt(11),
    KeyBlockedBecauseOfRoomPrivacySetting(12),
    KeyBlockedByAntiPassbackFunction(13),
    KeyIsOverridden(14),
    NotApplicable(-1);

    private final int value;

    DetailedDidNotUnlockReason(int value) {
        this.value = value;
    }

    public static DetailedDidNotUnlockReason fromInt(int value) {
        DetailedDidNotUnlockReason returnValue = DetailedDidNotUnlockReason.NotApplicable;
        for (DetailedDidNotUnlockReason reason : DetailedDidNotUnlockReason.values()) {
            if (reason.value == value) {
                returnValue = reason;
                break;
            }
        }
        return returnValue;
    }
}
