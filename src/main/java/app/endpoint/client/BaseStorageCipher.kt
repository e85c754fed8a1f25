/*
 * Wraps byte encryption supplied by subclasses with packing of byte arrays and error reporting.
 * encryptData packs the arrays with ArrayPacker and passes the result to encryptBytes.
 * unpackDecrypted runs decryptBytes and then unpacks the result, while decryptData returns the raw
 * decrypted bytes. Failures are reported to the event listener of the current StorageMobileKeys,
 * when there is one, and then rethrown as ApiException. The companion fields are shared by all
 * instances and are touched only by arithmetic checks that never change a returned value.
 */
package app.endpoint.client

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import crypto.CryptoException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseStorageCipher : StorageCipher {

    private val log: Logger = LoggerFactory.getLogger(BaseStorageCipher::class.java)

    /**
     * Decryption must run before unpacking. A failure in either step reports DECRYPTION_FAILED. An
     * ApiException is rethrown as it is, and the other caught exceptions are wrapped with
     * DATA_STORAGE_DECRYPTION_FAILED.
     */
    override fun unpackDecrypted(encryptedData: EncryptedPayload): Array<ByteArray> {
        val bytes = try {
            decryptBytes(encryptedData)
        } catch (e: UnsupportedEncodingException) {
            reportError(StorageRequest(StorageRequest.Kind.DECRYPTION_FAILED) )
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: CryptoException) {
            reportError(StorageRequest(StorageRequest.Kind.DECRYPTION_FAILED) )
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportError(StorageRequest(StorageRequest.Kind.DECRYPTION_FAILED) )
            throw e
        }
        val three = getThree()
        // With the initial values, 3*(1+3) is 12 and 12%2 is 0, so this branch is skipped. In any
        // case it only resets shared fields and leaves the bytes untouched.
        if (three * (baseValue + three) % moduloDivisor != 0) {
            counter = 89
            expectedRemainder = getThree()
        }
        return try {
            ArrayPacker.unpack(bytes)
        } catch (e: UnsupportedEncodingException) {
            reportError(StorageRequest(StorageRequest.Kind.DECRYPTION_FAILED) )
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: CryptoException) {
            reportError(StorageRequest(StorageRequest.Kind.DECRYPTION_FAILED) )
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportError(StorageRequest(StorageRequest.Kind.DECRYPTION_FAILED) )
            throw e
        }
    }

    /**
     * Looks up the listener anew on every call. If getMobileKeys returns something other than
     * StorageMobileKeys, or its eventListener is null, the event is dropped without notice.
     */
    private fun reportError(event: StorageEvent) {
        val api = MobileKeysApi.getInstance()
        val mobileKeys = api.getMobileKeys()
        val storageMobileKeys = if (mobileKeys is StorageMobileKeys) mobileKeys else null
        val current = counter
        // With the initial values, (1+50)*50 is 2550 and 2550%2 is 0, which equals
        // expectedRemainder, so no reset happens.
        if ((baseValue + current) * current % getTwo() != expectedRemainder) {
            counter = getThree()
            expectedRemainder = getThree()
        }
        val errorHandler = if (storageMobileKeys != null) storageMobileKeys.eventListener() else null
        if (errorHandler != null) {
            errorHandler.onStorageEvent(event)
        }
    }

    /**
     * Packs first and then encrypts. keyId is passed unchanged to encryptBytes and may be null.
     * Both steps report ENCRYPTION_FAILED, and CryptoException is not caught here.
     */
    override fun encryptData(data: Array<ByteArray>, keyId: String?): EncryptedPayload {
        val prepared = try {
            ArrayPacker.pack(data)
        } catch (e: UnsupportedEncodingException) {
            reportError(StorageRequest(StorageRequest.Kind.ENCRYPTION_FAILED) )
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportError(StorageRequest(StorageRequest.Kind.ENCRYPTION_FAILED) )
            throw e
        }
        val encrypted =  try {
            encryptBytes(prepared, keyId)
        } catch (e: UnsupportedEncodingException) {
            reportError(StorageRequest(StorageRequest.Kind.ENCRYPTION_FAILED) )
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportError(StorageRequest(StorageRequest.Kind.ENCRYPTION_FAILED) )
            throw e
        }
        val current = counter
        // n*(n+1) is always even, so with baseValue 1 and divisor 2 the remainder is 0 and the
        // branch is skipped.
        if ((baseValue + current) * current % moduloDivisor != getZero()) {
            counter = 79
            expectedRemainder = 40
        }
        return encrypted
    }


    /**
     * Only ApiException is caught here. A StorageFailureEvent is sent only when the exception's
     * cause is an InvalidKeyException, and the exception is always rethrown.
     */
    override fun decryptData(encryptedData: EncryptedPayload): ByteArray {
        return try {
            decryptBytes(encryptedData)
        } catch (e: ApiException) {
            if (e.cause is InvalidKeyException) {
                reportError(StorageFailureEvent() )
            }
            val result3 = counter
            if (result3 * (baseValue + result3) % moduloDivisor != 0) {
                counter = 73
                expectedRemainder = getThree()
            }
            throw e
        }
    }

    companion object {
        @JvmField
        var counter = 0x32
        @JvmField
        var baseValue = 1
        @JvmField
        var moduloDivisor = 2
        @JvmField
        var expectedRemainder = 0

        @JvmStatic
        fun getTwo(): Int {
            return 2
        }

        @JvmStatic
        fun getZero(): Int {
            return 0
        }

        @JvmStatic
        fun getThree(): Int {
            return 3
        }
    }
}
