/*
 * Envelope encryption: each encrypt makes a fresh data key from the key template, seals it with
 * the wrapping Aead under empty associated data, and encrypts the plaintext with that data key.
 * The output is the sealed key's length as a 4-byte big-endian int, then the sealed key, then the
 * encrypted payload. Decrypt reads these back in the same order.
 */
package crypto.aead;

import com.google.crypto.tink.Aead;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import com.google.crypto.tink.Registry;

import com.google.crypto.tink.proto.KeyTemplate;

public final class EnvelopeAead implements Aead {
    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];

    private final KeyTemplate keyParams;
    private final Aead dekAead;

    public EnvelopeAead(KeyTemplate keyParams, Aead dekAead) {
        this.keyParams = keyParams;
        this.dekAead = dekAead;
    }

    /**
     * For example, a 40-byte first buffer and a 30-byte second buffer give 74 bytes, starting 00
     * 00 00 28.
     */
    private byte[] concatWithLength(byte[] firstBuffer, byte[] secondBuffer) {
        ByteBuffer output = ByteBuffer.allocate(Integer.BYTES + firstBuffer.length + secondBuffer.length);
        output.putInt(firstBuffer.length);
        output.put(firstBuffer);
        output.put(secondBuffer);
        return output.array();
    }

    @Override
    public byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
        byte[] dek = Registry.newKey(keyParams).toByteArray();
        byte[] encryptedDek = dekAead.encrypt(dek, EMPTY_ASSOCIATED_DATA);
        byte[] encryptedPayload = Registry.getPrimitive(keyParams.getTypeUrl(), dek, Aead.class).encrypt(plaintext, associatedData);
        return concatWithLength(encryptedDek, encryptedPayload);
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        try {
            ByteBuffer input = ByteBuffer.wrap(ciphertext);
            int dekSize = input.getInt();
            // Rejects a zero, negative or too-large length before allocating, so a bad header
            // cannot size the buffer past the input.
            if (dekSize <= 0 || dekSize > (ciphertext.length - Integer.BYTES)) {
                throw new GeneralSecurityException("invalid ciphertext");
            }

            byte[] encryptedDek = new byte[dekSize];
            input.get(encryptedDek, 0, dekSize);
            byte[] encryptedPayload = new byte[input.remaining()];
            input.get(encryptedPayload, 0, input.remaining());
            byte[] dek = dekAead.decrypt(encryptedDek, EMPTY_ASSOCIATED_DATA);
            return Registry.getPrimitive(keyParams.getTypeUrl(), dek, Aead.class).decrypt(encryptedPayload, associatedData);

        } catch (IndexOutOfBoundsException | BufferUnderflowException | NegativeArraySizeException e) {
            throw new GeneralSecurityException("invalid ciphertext", e);
        }
    }
}
