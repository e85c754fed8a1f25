/*
 * Key manager for XChaCha20-Poly1305 AEAD keys. New keys get 32 random bytes and version 0.
 * validateKey accepts only version 0 and exactly 32 key bytes. The primitive factory hands the raw
 * key bytes to Tink's XChaCha20Poly1305. Register must run before the registry can create or use
 * these keys.
 */
package crypto.aead;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.internal.KeyTypeManager;
import com.google.crypto.tink.internal.PrimitiveFactory;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.Registry;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.XChaCha20Poly1305Key;
import com.google.crypto.tink.proto.XChaCha20Poly1305KeyFormat;

import com.google.crypto.tink.subtle.Random;
import com.google.crypto.tink.subtle.Validators;
import com.google.crypto.tink.subtle.XChaCha20Poly1305;

public class XChaCha20Poly1305KeyManager extends KeyTypeManager<XChaCha20Poly1305Key> {
    XChaCha20Poly1305KeyManager() {
        super(
                XChaCha20Poly1305Key.class,
                new PrimitiveFactory<Aead, XChaCha20Poly1305Key>(Aead.class) {
                    @Override
                    public Aead getPrimitive(XChaCha20Poly1305Key key) throws GeneralSecurityException {
                        // The key proto's bytes are copied out with toByteArray and used directly
                        // as the cipher key.
                        return new XChaCha20Poly1305(key.getKeyValue().toByteArray());
                    }
                });
    }

    /**
     * newKeyAllowed controls, through the registry, whether fresh keys of this type may be
     * generated.
     */
    public static void register(boolean newKeyAllowed) throws GeneralSecurityException {
        Registry.registerKeyManager(new XChaCha20Poly1305KeyManager(), newKeyAllowed);
    }

    @Override
    public String getKeyType() {
        // This type URL is how key data is routed to this manager, so it must match stored keys.
        return "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key";
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public KeyData.KeyMaterialType keyMaterialType() {
        return KeyData.KeyMaterialType.SYMMETRIC;
    }

    @Override
    public KeyTypeManager.KeyFactory<XChaCha20Poly1305KeyFormat, XChaCha20Poly1305Key> keyFactory() {
        return new KeyTypeManager.KeyFactory<XChaCha20Poly1305KeyFormat, XChaCha20Poly1305Key>(XChaCha20Poly1305KeyFormat.class) {
            @Override
            public XChaCha20Poly1305Key createKey(XChaCha20Poly1305KeyFormat format) {
                // The format carries nothing used here; every new key is 32 bytes from Tink's
                // random source with version 0.
                return XChaCha20Poly1305Key.newBuilder()
                        .setVersion(XChaCha20Poly1305KeyManager.this.getVersion())
                        .setKeyValue(ByteString.copyFrom(Random.randBytes(32)))
                        .build();
            }

            @Override
            public XChaCha20Poly1305KeyFormat parseKeyFormat(ByteString byteString)
                    throws InvalidProtocolBufferException {
                // Parses with an empty extension registry, so no protobuf extensions are resolved.
                return XChaCha20Poly1305KeyFormat.parseFrom(byteString, ExtensionRegistryLite.getEmptyRegistry());
            }

            @Override
            public void validateKeyFormat(XChaCha20Poly1305KeyFormat format) {
            }
        };
    }

    @Override
    public XChaCha20Poly1305Key parseKey(ByteString byteString) throws InvalidProtocolBufferException {
        return XChaCha20Poly1305Key.parseFrom(byteString, ExtensionRegistryLite.getEmptyRegistry());
    }

    @Override
    public void validateKey(XChaCha20Poly1305Key key) throws GeneralSecurityException {
        // Any version other than 0 fails.
        Validators.validateVersion(key.getVersion(), getVersion());
        // Key length must be exactly 32 bytes; a 16-byte value, for example, is rejected here.
        if (key.getKeyValue().size() != 32) {
            throw new GeneralSecurityException("invalid XChaCha20Poly1305Key: incorrect key length");
        }
    }
}
