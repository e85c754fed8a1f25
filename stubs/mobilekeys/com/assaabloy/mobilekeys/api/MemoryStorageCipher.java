// Stand-in for the ASSA ABLOY Mobile Keys SDK (a device SDK that no registry serves): the cipher of its key storage.
package com.assaabloy.mobilekeys.api;

import app.endpoint.client.BaseStorageCipher;
import app.endpoint.client.EncryptedPayload;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM under a key that lives as long as the process (the device's key store is not here);
 * BaseStorageCipher packs what is stored and reports the failures.
 */
final class MemoryStorageCipher extends BaseStorageCipher {
    private final SecretKey key;

    MemoryStorageCipher() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public EncryptedPayload encryptBytes(byte[] data, String keyId) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new EncryptedPayload(keyId, cipher.getIV(), cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
    }

    @Override
    public byte[] decryptBytes(EncryptedPayload payload) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, payload.getIv()));
            return cipher.doFinal(payload.getData());
        } catch (GeneralSecurityException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }
}
