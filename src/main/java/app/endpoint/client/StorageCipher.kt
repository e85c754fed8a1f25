package app.endpoint.client

import com.assaabloy.mobilekeys.api.MobileKeys
import crypto.CryptoException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** Encrypts what the endpoint stores; BaseStorageCipher does the packing and the failure reports. */
interface StorageCipher {
    fun unpackDecrypted(encryptedData: EncryptedPayload): Array<ByteArray>

    fun encryptData(data: Array<ByteArray>, keyId: String?): EncryptedPayload

    fun decryptData(encryptedData: EncryptedPayload): ByteArray

    fun decryptBytes(encryptedData: EncryptedPayload): ByteArray

    fun encryptBytes(data: ByteArray, keyId: String?): EncryptedPayload
}

/** Encrypted bytes, with the key they were encrypted under and the IV. */
class EncryptedPayload(val keyId: String?, val iv: ByteArray, val data: ByteArray)

/** Packs several byte arrays into one: their count, then each with its length. */
object ArrayPacker {
    @JvmStatic
    fun pack(arrays: Array<ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(arrays.size)
            for (array in arrays) {
                out.writeInt(array.size)
                out.write(array)
            }
        }
        return bytes.toByteArray()
    }

    @JvmStatic
    @Throws(CryptoException::class)
    fun unpack(packed: ByteArray): Array<ByteArray> = try {
        DataInputStream(ByteArrayInputStream(packed)).use { input ->
            Array(input.readInt()) { ByteArray(input.readInt()).also { input.readFully(it) } }
        }
    } catch (e: IOException) {
        throw CryptoException(e)
    } catch (e: NegativeArraySizeException) {
        throw CryptoException(e)
    }
}

/** What the storage tells the SDK's listener. */
interface StorageEvent

class StorageRequest(val kind: Kind) : StorageEvent {
    enum class Kind { DECRYPTION_FAILED, ENCRYPTION_FAILED }
}

/** The storage's key no longer opens what it stored. */
class StorageFailureEvent : StorageEvent

fun interface StorageEventListener {
    fun onStorageEvent(event: StorageEvent)
}

/** MobileKeys whose storage reports its events to a listener. */
interface StorageMobileKeys : MobileKeys {
    fun eventListener(): StorageEventListener?
}
