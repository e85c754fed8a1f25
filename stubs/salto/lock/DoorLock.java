// Stand-in for a door lock, a device (there is no Bluetooth radio here): it advertises itself to
// the BLE scans of the emulated Bluetooth adapter and answers the GATT reads and writes that
// JustinBleService (stand-in) hands it, as protocol 0100 (app/hce/protocol/ProtocolV0100) needs.
// The host that runs the app (AppHost, the tests) puts it in reach with advertise. It opens for a key whose secret is the one the site derives from the key id: the first 16 bytes
// of SHA-256(SITE_SECRET + ":" + keyId), as the portal replacement issues keys (stubs/portal).
// Set LOCK_OUT_OF_REACH=1 in the environment to have no lock in reach.
package lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.hce.protocol.Tlv;
import app.hce.protocol.TlvCodec;
import ble.LegacyDevice;

public class DoorLock {
    public static final String SITE_SECRET = "site-7F3A";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID READ = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID WRITE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");

    /** Whether the lock is in reach; tests may change it. */
    public static boolean inReach = !"1".equals(System.getenv("LOCK_OUT_OF_REACH"));
    private static final DoorLock LOCK = new DoorLock();

    private final List<String> openings = new ArrayList<>();
    private String keyId;
    private byte[] nonce;

    public static DoorLock at(String address) {
        return inReach && ADDRESS.equals(address) ? LOCK : null;
    }

    /** The key ids this lock opened for, oldest first. */
    public static List<String> openings() {
        return LOCK.openings;
    }

    /**
     * Puts the lock in reach: its advertisement (its service UUID, AD type 7) joins the emulated
     * adapter's scan results, through Robolectric's shadow of BluetoothLeScanner.
     */
    public static void advertise(BluetoothAdapter adapter) {
        if (!inReach || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        byte[] record = new byte[3 + 18];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = 17; record[4] = 0x07;
        System.arraycopy(LegacyDevice.SERVICE_UUID, 0, record, 5, 16);
        try {
            Object scanRecord = Class.forName("android.bluetooth.le.ScanRecord")
                    .getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
            ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS),
                    (android.bluetooth.le.ScanRecord) scanRecord, -50, System.nanoTime());
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, adapter.getBluetoothLeScanner());
            shadow.getClass().getMethod("addScanResult", ScanResult.class).invoke(shadow, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No emulated Bluetooth adapter", e);
        }
    }

    public void connect() {
        keyId = null;
        nonce = null;
    }

    public BluetoothGattService getService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** 0002 gives the protocol info (type 01, version 0100) until a key id came, then a nonce. */
    public byte[] read(UUID characteristic) {
        if (!READ.equals(characteristic)) {
            return new byte[0];
        }
        if (keyId == null) {
            return new byte[]{0x01, 0x01, 0x00};
        }
        nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    /** Takes the key id (tag 1) and the signed nonce (tag 2); answers the latter with the audit. */
    public byte[] write(UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return null;
        }
        for (Tlv tlv : new TlvCodec().decode(value)) {
            if (tlv.getTag() == 1) {
                keyId = new String(tlv.getValue(), StandardCharsets.UTF_8);
            } else if (tlv.getTag() == 2 && keyId != null && nonce != null) {
                return audit(Arrays.equals(tlv.getValue(), sign(nonce)));
            }
        }
        return null;
    }

    private byte[] audit(boolean opened) {
        if (opened) {
            openings.add(keyId);
        }
        byte[] payload = ("lock=" + ADDRESS + ";key=" + keyId + ";opened=" + opened + ";time="
                + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        byte[] signature = Arrays.copyOf(digest(SITE_SECRET.getBytes(StandardCharsets.UTF_8), payload), 8);
        List<Tlv> tlvs = new ArrayList<>();
        tlvs.add(new Tlv(1L, payload));
        tlvs.add(new Tlv(2L, signature));
        byte[] body = new TlvCodec().encode(tlvs);
        byte[] out = new byte[body.length + 1];
        out[0] = (byte) (opened ? 0x00 : 0x02);
        System.arraycopy(body, 0, out, 1, body.length);
        nonce = null;
        return out;
    }

    private byte[] sign(byte[] data) {
        try {
            byte[] secret = Arrays.copyOf(digest((SITE_SECRET + ":" + keyId).getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
