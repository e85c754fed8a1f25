package app.hce.protocol;

import android.util.Base64;

import org.json.JSONObject;

import java.util.List;

import model.AuditInfo;

/**
 * Provides means to process (decode) audit trail data.
 *
 */
public class AuditTrail {

    /** Log facility of this class */
    private Logger log = LoggerFactory.getLogger(AuditTrail.class);

    /** Raw audit trail data */
    private byte[] rawData;

    /** Version */
    private Byte version;

    /** Payload (TLV tag 1) */
    private byte[] payload;

    /** Signature (TLV tag 2) */
    private byte[] signature;

    public AuditTrail(byte[] rawData) {
        // Null or empty input leaves every field null.
        if (rawData != null && rawData.length != 0) {
            // With one to three bytes only the version is kept, and rawData becomes the version
            // plus a zero byte, e.g. {5,9} gives {5,0}. Payload and signature stay null.
            if (rawData.length < 4) {
                this.version = rawData[0];
                this.rawData = new byte[]{this.version, (byte) 0x00};
            } else {
                this.rawData = rawData;

                this.version = rawData[0];
                // Byte 0 is the version; the remaining bytes are decoded as TLVs.
                byte[] payloadData = new byte[rawData.length-1];
                System.arraycopy(rawData, 1, payloadData, 0, payloadData.length);
                // parse payload as TLV structure and read payload and signature
                TlvCodec tlvCodec = new TlvCodec();
                List<Tlv> tlvList = tlvCodec.decode(payloadData);
                // Other tags are ignored, and a repeated tag keeps its last value.
                for (Tlv tlv : tlvList) {
                    if (tlv.getTag()==1) {
                        payload = tlv.getValue();
                    } else if (tlv.getTag()==2) {
                        //Signature
                        signature = tlv.getValue();
                    }
                }
            }
        }
    }

    /**
     * Returns the version, which has been sent with the audit trail data
     * @return Returns the version of the audit trail
     */
    public Byte getVersion() {
        return version;
    }

    /**
     * Builds the audit information from the version and the encoded payload
     *
     * @return Audit information; its data is {@code null} if there is no
     *         payload or in case of error
     */
    public AuditInfo getAuditInfo() {
        String cipherText = null;
        try {
            byte[] ct = decodePayload();
            if (ct != null) {
                JSONObject json = new JSONObject();
                // The JSON holds the Base64 of the combined signature and payload plus a fixed
                // "v1" label. The whole JSON text is then Base64 encoded again from its UTF-8
                // bytes.
                json.put("data", Base64.encodeToString(ct, Base64.NO_WRAP));
                json.put("version", "v1");
                cipherText = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            log.logError("Error parsing audit trail information");
        }
        return new AuditInfo(this.version != null ? (byte) this.version : (byte) 0x00, cipherText);
    }

    public byte[] getRawData() {
        return rawData;
    }

    public byte[] decodePayload() {
        // Both parts are required; with either one missing no data is produced.
        if (this.signature != null && this.payload != null) {
            return ByteUtils.concat(this.signature, this.payload);
        }

        return null;
    }
}
