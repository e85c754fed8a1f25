package crypto.aead;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import m3.r_2;

import t3.a0_2;

public final class EnvelopeAead implements m3.a_2 {
    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];

    private final a0_2 keyParams;
    private final m3.a_2 dekAead;

    public EnvelopeAead(a0_2 keyParams, m3.a_2 dekAead) {
        this.keyParams = keyParams;
        this.dekAead = dekAead;
    }

    private byte[] concatWithLength(byte[] firstBuffer, byte[] secondBuffer) {
        ByteBuffer output = ByteBuffer.allocate(Integer.BYTES + firstBuffer.length + secondBuffer.length);
        output.putInt(firstBuffer.length);
        output.put(firstBuffer);
        output.put(secondBuffer);
        return output.array();
    }

    @Override
    public byte[] a(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
        byte[] dek = r_2.o(keyParams).e();
        byte[] encryptedDek = dekAead.a(dek, EMPTY_ASSOCIATED_DATA);
        byte[] encryptedPayload = r_2.i(keyParams.T(), dek, m3.a_2.class).a(plaintext, associatedData);
        return concatWithLength(encryptedDek, encryptedPayload);
    }

    @Override
    public byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        try {
            ByteBuffer input = ByteBuffer.wrap(ciphertext);
            int dekSize = input.getInt();
            if (dekSize <= 0 || dekSize > (ciphertext.length - Integer.BYTES)) {
                throw new GeneralSecurityException("invalid ciphertext");
            }

            byte[] encryptedDek = new byte[dekSize];
            input.get(encryptedDek, 0, dekSize);
            byte[] encryptedPayload = new byte[input.remaining()];
            input.get(encryptedPayload, 0, input.remaining());
            byte[] dek = dekAead.b(encryptedDek, EMPTY_ASSOCIATED_DATA);
            return r_2.i(keyParams.T(), dek, m3.a_2.class).b(encryptedPayload, associatedData);

        } catch (IndexOutOfBoundsException | BufferUnderflowException | NegativeArraySizeException e) {
            throw new GeneralSecurityException("invalid ciphertext", e);
        }
    }
}
