package app.hce.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import errors.BleErrorStatus;
import keys.Key;

/**
 * Lock protocol 0100: enable indications on the data characteristic (0003), write the key's id
 * (TLV tag 1), read the lock's random nonce from 0002, write the nonce signed with the key's
 * secret (TLV tag 2); the lock then indicates its audit record (result byte and audit TLVs).
 */
public class ProtocolV0100 implements BleProtocol {
    static final UUID READ_CHARACTERISTIC = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    static final UUID WRITE_CHARACTERISTIC = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");

    private final Logger logger = LoggerFactory.getLogger(ProtocolV0100.class);
    private final Context context;
    private final JustinBleService service;
    private final OpeningListener openingListener;
    private final BleListener bleListener;
    private ConnectionState state;
    private boolean listening;
    private Key key;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onGattEvent(intent);
        }
    };

    public ProtocolV0100(Context context, JustinBleService service, OpeningListener openingListener, BleListener bleListener) {
        this.context = context;
        this.service = service;
        this.openingListener = openingListener;
        this.bleListener = bleListener;
    }

    @Override
    public void start(Key key) {
        this.key = key;
        state = ConnectionState.ENABLE_INDICATION;
        listening = true;
        BleConnectionBase.listen(context, receiver);
        if (!service.setCharacteristicNotification(characteristic(WRITE_CHARACTERISTIC), true)) {
            fail(new BleErrorStatus(409));
        }
    }

    @Override
    public boolean isActive() {
        return listening;
    }

    /** The nonce signed with the key's secret: one AES-CBC block with a zero IV. */
    protected byte[] sign(byte[] secret, byte[] nonce) throws Exception {
        return AesCipher.encrypt(nonce, secret, new byte[16], AesCipher.CipherMode.CBC, AesCipher.Padding.NoPadding);
    }

    private void onGattEvent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
        logger.logInfo("Protocol step " + state + ": " + action);
        try {
            if (!listening) {
                return;
            } else if ("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                close();
            } else if (state == ConnectionState.ENABLE_INDICATION && action.endsWith("ACTION_GATT_WROTE_DESCRIPTOR")) {
                state = ConnectionState.WRITE_IDD_AND_AT;
                write(new Tlv(1L, key.getKeyId().getBytes(StandardCharsets.UTF_8)));
            } else if (state == ConnectionState.WRITE_IDD_AND_AT && action.endsWith("ACTION_DATA_WRITE_FINISHED")) {
                state = ConnectionState.READ_RANDOM_NONCE;
                if (!service.readCharacteristic(characteristic(READ_CHARACTERISTIC))) {
                    fail(new BleErrorStatus(406));
                }
            } else if (state == ConnectionState.READ_RANDOM_NONCE && action.endsWith("ACTION_DATA_AVAILABLE")) {
                state = ConnectionState.WRITE_SIGNED_RANDOM;
                byte[] secret = key.getResponse(new ApduData(ApduData.KEY_TAG)).getData();
                write(new Tlv(2L, sign(secret, HexUtils.decode(data))));
            } else if (state == ConnectionState.WRITE_SIGNED_RANDOM && action.endsWith("ACTION_DATA_AVAILABLE")) {
                state = ConnectionState.PROCESS_OK;
                close();
                bleListener.onFinished();
                openingListener.onSuccess(new AuditTrail(HexUtils.decode(data)));
            }
        } catch (Exception e) {
            logger.logError("Protocol 0100 failed", e);
            fail(new BleErrorStatus(400));
        }
    }

    private void write(Tlv tlv) {
        BluetoothGattCharacteristic characteristic = characteristic(WRITE_CHARACTERISTIC);
        characteristic.setValue(new TlvCodec().encode(Collections.singletonList(tlv)));
        if (!service.writeCharacteristic(characteristic)) {
            fail(new BleErrorStatus(406));
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        List<BluetoothGattService> services = service.getSupportedGattServices();
        return services == null || services.isEmpty() ? null : services.get(0).getCharacteristic(uuid);
    }

    private void close() {
        if (listening) {
            listening = false;
            context.unregisterReceiver(receiver);
        }
    }

    private void fail(BleErrorStatus error) {
        close();
        bleListener.onFinished();
        openingListener.onFailure(error, true);
    }
}
