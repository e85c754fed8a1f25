// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): only the members the app calls.
package com.assaabloy.mobilekeys.api;

public class MobileKeysException extends Exception {
    public enum ErrorCode {
        INTERNAL_ERROR,
        SERVER_UNREACHABLE,
        SDK_BUSY,
        ENDPOINT_NOT_PERSONALIZED
    }

    private final ErrorCode errorCode;

    public MobileKeysException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
