/*
 * Key manager for envelope keys whose key-encryption key lives in a KMS. A key stores only
 * parameters: a KEK URI and a data-key template. The primitive factory resolves the URI through
 * the registered KMS clients and wraps the returned Aead in EnvelopeAead, which makes per-message
 * data keys from the template. Register must be called before the registry can build these keys.
 */
package crypto.aead;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.internal.KeyTypeManager;
import com.google.crypto.tink.internal.PrimitiveFactory;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.KmsClients;
import com.google.crypto.tink.Registry;

import com.google.crypto.tink.proto.KmsEnvelopeAeadKey;
import com.google.crypto.tink.proto.KmsEnvelopeAeadKeyFormat;
import com.google.crypto.tink.proto.KeyData;

import com.google.crypto.tink.subtle.Validators;

public class KmsEnvelopeAeadKeyManager extends KeyTypeManager<KmsEnvelopeAeadKey> {
    KmsEnvelopeAeadKeyManager() {
        super(KmsEnvelopeAeadKey.class,
                new PrimitiveFactory<Aead, KmsEnvelopeAeadKey>(Aead.class) {
                    @Override
                    public Aead getPrimitive(KmsEnvelopeAeadKey key) throws GeneralSecurityException {
                        String uri = key.getParams().getKekUri();
                        // Fails if no registered KMS client supports this URI.
                        Aead kek = KmsClients.get(uri).getAead(uri);
                        return new EnvelopeAead(key.getParams().getDekTemplate(), kek);
                    }
                });
    }

    /**
     * newKeyAllowed is passed to the registry, which decides whether new keys of this type may be
     * generated.
     */
    public static void register(boolean newKeyAllowed) throws GeneralSecurityException {
        Registry.registerKeyManager(new KmsEnvelopeAeadKeyManager(), newKeyAllowed);
    }

    @Override
    public String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey";
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public KeyData.KeyMaterialType keyMaterialType() {
        // REMOTE because the key holds no secret bytes, only a pointer to the KMS key.
        return KeyData.KeyMaterialType.REMOTE;
    }

    @Override
    public KeyTypeManager.KeyFactory<KmsEnvelopeAeadKeyFormat, KmsEnvelopeAeadKey> keyFactory() {
        return new KeyTypeManager.KeyFactory<KmsEnvelopeAeadKeyFormat, KmsEnvelopeAeadKey>(KmsEnvelopeAeadKeyFormat.class) {
            @Override
            public KmsEnvelopeAeadKey createKey(KmsEnvelopeAeadKeyFormat format) {
                // Creating a key copies the whole format into params; no key material is
                // generated.
                return KmsEnvelopeAeadKey.newBuilder().setParams(format).setVersion(KmsEnvelopeAeadKeyManager.this.getVersion()).build();
            }

            @Override
            public KmsEnvelopeAeadKeyFormat parseKeyFormat(ByteString byteString)
                    throws InvalidProtocolBufferException {
                return KmsEnvelopeAeadKeyFormat.parseFrom(byteString, ExtensionRegistryLite.getEmptyRegistry());
            }

            @Override
            public void validateKeyFormat(KmsEnvelopeAeadKeyFormat format) {
            }
        };
    }

    @Override
    public KmsEnvelopeAeadKey parseKey(ByteString byteString) throws InvalidProtocolBufferException {
        // Parses with an empty extension registry, so protobuf extensions are not recognized.
        return KmsEnvelopeAeadKey.parseFrom(byteString, ExtensionRegistryLite.getEmptyRegistry());
    }

    @Override
    public void validateKey(KmsEnvelopeAeadKey key) throws GeneralSecurityException {
        // Only version 0 passes.
        Validators.validateVersion(key.getVersion(), getVersion());
    }
}
