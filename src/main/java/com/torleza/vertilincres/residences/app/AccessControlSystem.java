/*
 * Maps integer codes to access-control system constants. fromInt scans every constant and falls
 * back to SystemUnknown when no code matches.
 */
package com.torleza.vertilincres.residences.app;

public enum AccessControlSystem {
    Visionline(1),
    Vostio(2),
    SystemUnknown(-1);

    private final int value;
    private AccessControlSystem(int value) {
        this.value = value;
    }


    /**
     * A linear scan, so an unknown code such as 0 or 3 returns SystemUnknown.
     */
    public static AccessControlSystem fromInt(int value) {
        AccessControlSystem type = SystemUnknown;
        for (AccessControlSystem myenum: AccessControlSystem.values()) {
            if (myenum.value == value) {
                type = myenum;
                break;
            }
        }

        return type;
    }

}
