package com.torleza.vertilincres.residences.app;

/**
 * Why a reader unlocked, as reported in the reader status payload (see ByteArrayHelper). The constant
 * names are the keys of ExampleActivity.translateUnlockReason.
 */
public enum DetailedUnlockReason {
    OpeningByGuestInCommonRoom(0),
    OpeningWithGuestCard(1),
    StandOpenSet(2),
    OpeningWithOneTimeCard(3),
    OpeningByGuestInEntranceDoor(4),
    OpeningWithFutureArrivalCard(5),
    OpeningWithGuestSuiteCard(6),
    OpeningWithStaffCard(7),
    NotApplicable(-1);

    private final int value;

    DetailedUnlockReason(int value) {
        this.value = value;
    }

    public static DetailedUnlockReason fromInt(int value) {
        DetailedUnlockReason returnValue = DetailedUnlockReason.NotApplicable;
        for (DetailedUnlockReason reason : DetailedUnlockReason.values()) {
            if (reason.value == value) {
                returnValue = reason;
                break;
            }
        }
        return returnValue;
    }
}
