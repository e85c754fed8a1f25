/*
 * Drives the registered HCE service byte for byte, as a reader would. It selects the application
 * and starts the secure session with a two-step exchange of randoms under the key's secret. It
 * then derives the session key from both randoms, writes an audit, closes, and checks what the
 * result callback received. send, seal and aes build and unwrap each packet, and aes keeps the CBC
 * chaining value in the iv field, so every encrypt and decrypt must run in the order the packets
 * pass.
 */
package app.hce.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;

import org.robolectric.RuntimeEnvironment;

import com.saltosystems.justinmobile.sdk.hce.HceSdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import errors.BleErrorStatus;
import keys.Key;
import model.AuditInfo;

/** A reader talks to the registered HCE service: SELECT, OPEN, the secure session, an audit write, CLOSE. */
@RunWith(RobolectricTestRunner.class)
public class KeyCardServiceTest {
    private static final String KN = "00112233445566778899AABBCCDDEEFF";
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /**
     * Starts as sixteen zero bytes; after each aes call it becomes the last cipher block, which is
     * the IV for the next packet.
     */
    private byte[] iv = new byte[16];

    @Test
    public void aReaderOpensASessionWithTheConfiguredKeyAndTheAuditReachesTheCallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fails unless the manifest registers a HostApduService in this package.
        assertFalse(context.getPackageManager().queryIntentServices(new Intent(HostApduService.SERVICE_INTERFACE)
                .setPackage(context.getPackageName()), PackageManager.GET_META_DATA).isEmpty());
        // required tags 1-3, the secret (tag 9, no permissions), the audit (tag 7, readable and writable)
        Key key = new Key("K-1", "0101AA0201BB0301CC" + "2013000910" + KN + "2003030700");
        List<String> asked = new ArrayList<>();
        List<Object> results = new ArrayList<>();
        HceSdkConfig.setKeyRetriever(name -> { asked.add(name); return key; });
        HceSdkConfig.setResultCallback(new ResultCallback() {
            @Override public void onAuditResult(AuditInfo info, String keyName) { results.add(info); results.add(keyName); }
            @Override public void onError(BleErrorStatus error, String keyName) { results.add(error); }
        });
        KeyCardService service = Robolectric.setupService(KeyCardService.class);

        // The two SELECTs differ in one byte of the name: the first is answered 6F 00, the second
        // 90 00.
        assertArrayEquals(new byte[]{0x6F, 0x00}, service.processCommandApdu(hex("00A404000AF04B4559434152440200"), null));
        assertArrayEquals(OK, service.processCommandApdu(hex("00A404000AF04B4559434152440100"), null));
        assertArrayEquals(hex("0000"), send(service, hex("00000102030405060708")));
        byte[] kn = hex(KN);
        byte[] step1 = send(service, hex("0101"));
        // Byte 0 of the answer is a header and the next 32 bytes are the encrypted reply; its
        // plain byte 0 is skipped and bytes 1 to 16 hold the service's random.
        byte[] plainB = aes(Cipher.DECRYPT_MODE, kn, Arrays.copyOfRange(step1, 1, 33));
        byte[] randomB = Arrays.copyOfRange(plainB, 1, 17);
        byte[] randomA = new byte[16];
        Arrays.fill(randomA, (byte) 0x5A);
        // One differing byte makes the array uneven, so its rotation is not equal to the array
        // itself and the check below means something.
        randomA[15] = 1;
        byte[] step2 = send(service, seal(kn, (byte) 0x03, ByteUtils.concat(ByteUtils.concat(new byte[]{2}, randomA),
                ByteUtils.rotate(randomB, Direction.RIGHT))));
        byte[] reply2 = aes(Cipher.DECRYPT_MODE, kn, Arrays.copyOfRange(step2, 1, step2.length));
        // The service shows it decrypted step 2 by sending back the reader's random, rotated
        // right.
        assertArrayEquals(ByteUtils.rotate(randomA, Direction.RIGHT), Arrays.copyOfRange(reply2, 1, 17));
        // The session key takes 4 bytes at a time: randomA 0-3, randomB 0-3, randomA 12-15,
        // randomB 12-15; here it starts 5A 5A 5A 5A and its third quarter is 5A 5A 5A 01.
        byte[] session = new byte[16];
        System.arraycopy(randomA, 0, session, 0, 4);
        System.arraycopy(randomB, 0, session, 4, 4);
        System.arraycopy(randomA, 12, session, 8, 4);
        System.arraycopy(randomB, 12, session, 12, 4);
        // WRITE TAG 7: an audit (version, payload TLV 1, signature TLV 2); then CLOSE with result 0
        byte[] wrote = send(service, seal(session, (byte) 0x02, hex("0307" + "05" + "0103414243" + "02025354")));
        // A first decrypted byte of 0 means the service accepted the write.
        assertEquals(0, aes(Cipher.DECRYPT_MODE, session, Arrays.copyOfRange(wrote, 1, wrote.length))[0]);
        send(service, seal(session, (byte) 0x02, hex("0100")));
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);

        // The key is fetched once for the whole session, and the name reported with the audit is
        // the one the retriever was asked for.
        assertEquals(1, asked.size());
        assertEquals(2, results.size());
        assertEquals(0, ((AuditInfo) results.get(0)).getVersion());
        assertNotNull(((AuditInfo) results.get(0)).getData());
        assertEquals(asked.get(0), results.get(1));

        // a reader with another key opens a session and gives up after the first step: no audit is reported
        service.processCommandApdu(hex("00A404000AF04B4559434152440100"), null);
        send(service, hex("00000102030405060708"));
        send(service, hex("0101"));
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        // A session dropped after the first step adds only an error, through onError.
        assertEquals(3, results.size());
        assertTrue(results.get(2) instanceof BleErrorStatus);
    }

    /** Wraps an SSP packet in a simple ISO 7816-4 request and returns the answer without its 90 00. */
    private byte[] send(KeyCardService service, byte[] packet) {
        // Header bytes 00 D0 00 00, then the packet length as a one-byte Lc, the packet and a
        // closing 0xC4, so a packet must be at most 255 bytes.
        byte[] apdu = ByteUtils.concat(ByteUtils.concat(new byte[]{0, (byte) 0xD0, 0, 0, (byte) packet.length}, packet),
                new byte[]{(byte) 0xC4});
        byte[] answer = service.processCommandApdu(apdu, null);
        assertArrayEquals(OK, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** Header, then the payload with its CRC-A, padded with 80 00.. and encrypted (CBC, chained IV). */
    private byte[] seal(byte[] key, byte header, byte[] payload) throws Exception {
        int crc = 0x6363;
        for (byte b : payload) {
            // Each byte takes two 4-bit steps, low nibble then high nibble, updating the 16-bit
            // CRC held in an int.
            crc = (crc >> 4) ^ (((crc ^ b) & 0x0F) * 0x1081);
            crc = (crc >> 4) ^ (((crc ^ (b >> 4)) & 0x0F) * 0x1081);
        }
        // Rounds payload plus CRC up to the next whole block: a 12-byte payload gives 14 bytes,
        // padded to 16 with 80 at index 14. Exactly 16 bytes give 32, so the 80 marker always has
        // room.
        byte[] plain = Arrays.copyOf(ByteUtils.concat(payload, new byte[]{(byte) crc, (byte) (crc >> 8)}),
                (payload.length + 2) / 16 * 16 + 16);
        plain[payload.length + 2] = (byte) 0x80;
        return ByteUtils.prependByte(header, aes(Cipher.ENCRYPT_MODE, key, plain));
    }

    /** AES-CBC chained as the session does: each packet's last block is the next IV. */
    private byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] out = cipher.doFinal(data);
        // The chaining block is the last ciphertext block: from the output when encrypting, from
        // the input when decrypting.
        byte[] sealed = mode == Cipher.ENCRYPT_MODE ? out : data;
        iv = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        return out;
    }

    private static byte[] hex(String s) {
        return HexUtils.decode(s);
    }
}
