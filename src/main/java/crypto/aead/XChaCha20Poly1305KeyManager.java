package crypto.aead;

import com.google.crypto.tink.shaded.protobuf.c0_2;
import com.google.crypto.tink.shaded.protobuf.q_2;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import m3.r_2;

import t3.k0_2;
import t3.l0_2;

import u3.u_2;
import u3.w_2;
import u3.y_2;

public class XChaCha20Poly1305KeyManager extends m3.h_2<k0_2> {
    XChaCha20Poly1305KeyManager() {
        super(
                k0_2.class,
                new m3.h_2.b_2<m3.a_2, k0_2>(m3.a_2.class) {
                    @Override
                    public m3.a_2 a(k0_2 key) throws InvalidKeyException {
                        return new y_2(key.Q().J());
                    }
                });
    }

    public static void register(boolean newKeyAllowed) {
        r_2.q(new XChaCha20Poly1305KeyManager(), newKeyAllowed);
    }

    @Override
    public String c() {
        return "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key";
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public t3.y_2.c_2 f() {
        return t3.y_2.c_2.SYMMETRIC;
    }

    @Override
    public m3.h_2.a_2<l0_2, k0_2> e() {
        return new m3.h_2.a_2<l0_2, k0_2>(l0_2.class) {
            @Override
            public k0_2 a(l0_2 format) {
                return k0_2.S()
                        .H(XChaCha20Poly1305KeyManager.this.getVersion())
                        .G(com.google.crypto.tink.shaded.protobuf.i_2.l(u_2.c(32)))
                        .c();
            }

            @Override
            public l0_2 c(com.google.crypto.tink.shaded.protobuf.i_2 byteString)
                    throws c0_2 {
                return l0_2.O(byteString, q_2.b());
            }

            @Override
            public void d(l0_2 format) {
            }
        };
    }

    @Override
    public k0_2 g(com.google.crypto.tink.shaded.protobuf.i_2 byteString) throws c0_2 {
        return k0_2.T(byteString, q_2.b());
    }

    @Override
    public void i(k0_2 key) throws GeneralSecurityException {
        w_2.c(key.R(), getVersion());
        if (key.Q().size() != 32) {
            throw new GeneralSecurityException("invalid XChaCha20Poly1305Key: incorrect key length");
        }
    }
}
