/*
 * Builds an ERROR_REPORT tagged report with two entries: a status code under codeKey and a detail
 * under detailKey.
 */
package app.endpoint.client

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class ErrorReport : ErrorBase {
    /**
     * With no internal error code, the detail is the number 0 rather than a string. Its value type
     * therefore differs from the other constructor's.
     */
    constructor(statusCode: Int) : super(Report.Tag.ERROR_REPORT, codeKey to statusCode, detailKey to 0)

    /**
     * Here the detail is the error code's name, as a string.
     */
    constructor(statusCode: Int, errorCode: InternalErrorCode) : super(
        Report.Tag.ERROR_REPORT,
        codeKey to statusCode,
        detailKey to errorCode.name
    )

    /**
     * Both constructors read these keys when they build their arguments.
     */
    companion object {
        private var codeKey = StringDecryptor.decrypt("", (FirstKeyMask.value() xor 0xaa995579.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa99551c.toInt()).toChar())
        private var detailKey = StringDecryptor.decrypt("", (SecondKeyMask.value() xor 0x4cdef982).toChar(), (ThirdKeyMask.value() xor 0x98040434.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa995512.toInt()).toChar())

        // The keys are decoded a second time; these values are the ones used.
        init {
            codeKey = StringDecryptor.decrypt("", (ThirdKeyMask.value() xor 0x9804047a.toInt()).toChar(), (SecondKeyMask.value() xor 0x4cdef9a7).toChar())
            detailKey = StringDecryptor.decrypt("", (SecondKeyMask.value() xor 0x4cdef97a).toChar(), (FourthKeyMask.value() xor 0xba093eb1.toInt()).toChar())
        }
    }
}
