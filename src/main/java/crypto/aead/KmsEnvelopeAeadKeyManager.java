package crypto.aead;

import com.google.crypto.tink.shaded.protobuf.c0_2;
import com.google.crypto.tink.shaded.protobuf.q_2;

import java.security.GeneralSecurityException;

import m3.n_2;
import m3.r_2;

import t3.g0_2;
import t3.h0_2;
import t3.y_2;

import u3.w_2;

public class KmsEnvelopeAeadKeyManager extends m3.h_2<g0_2> {
    KmsEnvelopeAeadKeyManager() {
        super(g0_2.class,
                new m3.h_2.b_2<m3.a_2, g0_2>(m3.a_2.class) {
                    @Override
                    public m3.a_2 a(g0_2 key) throws GeneralSecurityException {
                        String uri = key.Q().Q();
                        m3.a_2 kek = n_2.a(uri).b(uri);
                        return new EnvelopeAead(key.Q().P(), kek);
                    }
                });
    }

    public static void register(boolean newKeyAllowed) {
        r_2.q(new KmsEnvelopeAeadKeyManager(), newKeyAllowed);
    }

    @Override
    public String c() {
        return "type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey";
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public y_2.c_2 f() {
        return y_2.c_2.REMOTE;
    }

    @Override
    public m3.h_2.a_2<h0_2, g0_2> e() {
        return new m3.h_2.a_2<h0_2, g0_2>(h0_2.class) {
            @Override
            public g0_2 a(h0_2 format) {
                return g0_2.S().G(format).H(KmsEnvelopeAeadKeyManager.this.getVersion()).c();
            }

            @Override
            public h0_2 c(com.google.crypto.tink.shaded.protobuf.i_2 byteString)
                    throws c0_2 {
                return h0_2.R(byteString, q_2.b());
            }

            @Override
            public void d(h0_2 format) {
            }
        };
    }

    @Override
    public g0_2 g(com.google.crypto.tink.shaded.protobuf.i_2 byteString) throws c0_2 {
        return g0_2.T(byteString, q_2.b());
    }

    @Override
    public void i(g0_2 key) throws GeneralSecurityException {
        w_2.c(key.R(), getVersion());
    }
}
