package app.hce.protocol;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the given mode and padding.
 */
public class AesCipher {
    public enum CipherMode { CBC }

    public enum Padding { NoPadding }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode, Padding padding) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, key, iv, mode, padding);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode, Padding padding) throws Exception {
        return run(Cipher.DECRYPT_MODE, data, key, iv, mode, padding);
    }

    private static byte[] run(int op, byte[] data, byte[] key, byte[] iv, CipherMode mode, Padding padding) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/" + mode.name() + "/" + padding.name());
        cipher.init(op, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
