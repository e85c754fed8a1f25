package keys;

import java.util.Map;

import app.hce.protocol.AccessControlCodec;
import app.hce.protocol.ApduData;
import app.hce.protocol.HexUtils;
import app.hce.protocol.KeyResponse;
import errors.BleErrorStatus;

/**
 * A mobile key: its id and its entries by tag, decoded from the encoded form that
 * AccessControlCodec.encode writes.
 */
public class Key {
    private final String keyId;
    private final Map<ApduData, KeyResponse> responses;

    public Key(String keyId, String encoded) throws BleErrorStatus {
        this.keyId = keyId;
        this.responses = AccessControlCodec.decode(HexUtils.decode(encoded));
    }

    public String getKeyId() {
        return keyId;
    }

    /** A key can open a lock when it carries its secret. */
    public boolean isValid() {
        return keyId != null && contains(new ApduData(ApduData.KEY_TAG));
    }

    public boolean contains(ApduData tag) {
        return responses.containsKey(tag);
    }

    public KeyResponse getResponse(ApduData tag) {
        return responses.get(tag);
    }

    public void putResponse(KeyResponse response) {
        responses.put(response.getTag(), response);
    }
}
