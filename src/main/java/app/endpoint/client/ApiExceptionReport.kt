/*
 * Builds an API-exception report tagged API_EXCEPTION_REPORT from an optional ApiException and an
 * optional status code. The companion's pairsFor turns both inputs into a message entry and an
 * error-code entry, which are handed to ErrorBase. getCounts adds a fixed count of one under a
 * companion key. The companion keys hold their final values before any constructor call, because
 * pairsFor runs while the superclass arguments are built.
 */
package app.endpoint.client

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

class ApiExceptionReport @JvmOverloads constructor(
    e: ApiException?,
    statusCode: Int? = null,
) : ErrorBase(Report.Tag.API_EXCEPTION_REPORT, *pairsFor(e, statusCode)) {

    /**
     * Each report counts as exactly one occurrence; the returned map cannot be modified.
     */
    override fun getCounts(): Map<String, Number> {
        return Collections.singletonMap(countKey, 1)
    }

    companion object  {
        private var errorCodeKey = StringDecryptor.decrypt("", (ThirdKeyMask.value() xor 0x980404d8.toInt()).toChar(), (ThirdKeyMask.value() xor 0x980404cf.toInt()).toChar())
        private var messageKey = StringDecryptor.decrypt("", (FourthKeyMask.value() xor 0xba093e5e.toInt()).toChar(), (FourthKeyMask.value() xor 0xba093eb9.toInt()).toChar())
        private var countKey = StringDecryptor.decrypt("", (ThirdKeyMask.value() xor 0x980404bb.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa99551d.toInt()).toChar())

        // The keys are decoded a second time; these values are the ones used.
        init {
            errorCodeKey = StringDecryptor.decrypt("", (ThirdKeyMask.value() xor 0x980404b6.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa9955f7.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa995510.toInt()).toChar())
            messageKey = StringDecryptor.decrypt("", (ThirdKeyMask.value() xor 0x98040440.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa995512.toInt()).toChar())
            countKey = StringDecryptor.decrypt("", (FirstKeyMask.value() xor 0xaa99551d.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa995515.toInt()).toChar())
        }

        /**
         * If both inputs are null, both entries are empty strings. Given statusCode 404, the
         * message starts with a decoded prefix, then "404", then a decoded suffix, then the
         * exception's message.
         */
        private fun pairsFor(e: ApiException?,
            statusCode: Int?): Array<Pair<String, String>> {
            val errorCode = when (val code = e?.errorCode) {
                null -> ""
                else -> code.name
            }
            val status = when (statusCode) {
                null -> ""
                else -> StringDecryptor.decrypt("", (ThirdKeyMask.value() xor 0x980404a0.toInt()).toChar(), (ThirdKeyMask.value() xor 0x98040465.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa995510.toInt()).toChar()) + statusCode + StringDecryptor.decrypt("", (FourthKeyMask.value() xor 0xba093e51.toInt()).toChar(), (FirstKeyMask.value() xor 0xaa995511.toInt()).toChar())
            }
            // orEmpty lets a null exception or a null message add nothing, so the status part
            // stands alone.
            val message = status +  (e?.let { ExceptionMessages.messageOf(
                it) }.orEmpty())
            // The message entry comes first, then the error code.
            return arrayOf(messageKey to message, errorCodeKey to errorCode)
        }
    }
}
