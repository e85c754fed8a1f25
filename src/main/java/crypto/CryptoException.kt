package crypto

/** Stored data that could not be encrypted, decrypted or unpacked. */
class CryptoException(cause: Throwable) : Exception(cause)
