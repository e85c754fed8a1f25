package app.hce.protocol;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.Arrays;

/**
 * Lock protocol 0200: the steps of 0100, with the nonce signed as the first 16 bytes of
 * SHA-256(secret, nonce).
 */
public class ProtocolV0200 extends ProtocolV0100 {

    public ProtocolV0200(Context context, JustinBleService service, OpeningListener openingListener, BleListener bleListener) {
        super(context, service, openingListener, bleListener);
    }

    @Override
    protected byte[] sign(byte[] secret, byte[] nonce) {
        return Arrays.copyOf(CryptoUtils.digest(ByteUtils.concat(secret, nonce)), 16);
    }
}
