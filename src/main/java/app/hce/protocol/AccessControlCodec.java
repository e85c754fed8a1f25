package app.hce.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import errors.BleErrorStatus;
import keys.Key;
import app.hce.protocol.KeyResponse.Permission;

/**
 * Provides static methods to encode and decode infos between BLEDevices.
 *
 */
public class AccessControlCodec {

    private static Logger log = LoggerFactory.getLogger(AccessControlCodec.class);

    private static List<byte[]> reservedTagIds;

    /**
     * Static constructor
     */
    static {
        // Reserved tags are matched by content against trimmed tag bytes.
        reservedTagIds = Arrays.asList(ApduData.FIRST_RESERVED_TAG, ApduData.SECOND_RESERVED_TAG, ApduData.STATUS_TAG);
    }

    /**
     * Encodes a map of KeyResponses into one string.
     * Tags listed in the reservedTagIds won't be added to the result string.
     *
     * @param key TlvKeyResponse map
     * @return the string representation of the given map.
     */
    public static String encode(Map<ApduData, KeyResponse> key)
    {
        TlvCodec tlvCodec = new TlvCodec();

        // Sort keys by their natural order
        Set<ApduData> keySet = key.keySet();
        List<ApduData> keyList = new ArrayList<ApduData>(keySet);
        // Sorting makes the encoded output independent of the map's iteration order.
        Collections.sort(keyList);
        // Generate TLV structure and encode into raw data
        List<Tlv> tlvList = new ArrayList<Tlv>();

        for (ApduData currentKey: keyList) {
            KeyResponse currentResponse = key.get(currentKey);

            // Reserved tags, including the status entry, never reach the output.
            if (isReservedTag(currentResponse.getTag().value)){
                continue;
            }

            Tlv tlv;
            // Predefined entries are written as plain TLVs under their own tag.
            if (currentResponse.isFixed()) {
                tlv = new Tlv(ByteUtils.toLong(currentResponse.getTag().value), currentResponse.getData());
            } else {
                // Other entries are nested: PERMISSION_TAG wraps one permission byte followed by
                // the encoded inner TLV of the entry's own tag and value. decode reads this same
                // layout.
                Tlv innerTlv = new Tlv(ByteUtils.toLong(currentResponse.getTag().value), currentResponse.getData());
                List<Tlv> outerTlvs = new ArrayList<Tlv>();
                outerTlvs.add(innerTlv);
                byte[] value = tlvCodec.encode(outerTlvs);

                byte permissionByte = 0;
                for (KeyResponse.Permission p : currentResponse.getPermissions()) {
                    // The byte is the OR of all masks, so repeated permissions change nothing.
                    permissionByte |= p.mask;
                }
                byte[] extendedValue = ByteUtils.prependByte(permissionByte, value);
                tlv = new Tlv(ByteUtils.toLong(ApduData.PERMISSION_TAG), extendedValue);
            }

            tlvList.add(tlv);
        }

        byte[] rawData = tlvCodec.encode(tlvList);
        String result = ByteUtils.encodeToString(rawData);

        return result;
    }

    /**
     * Decodes the given data into a TlvKeyResponse map.
     *
     * @param keys the encoded TlvKeyResponse map.
     * @return the decoded map.
     * @throws BleErrorStatus in case there is a problem decoding the given data.
     */
    public static Map<ApduData, KeyResponse> decode(byte[] keys) throws BleErrorStatus
    {
        Map<ApduData, KeyResponse> keyMap = new ConcurrentHashMap<ApduData, KeyResponse>();
        TlvCodec tlvCodec = new TlvCodec();
        List<Tlv> tlvList = null;

        try {
            tlvList = tlvCodec.decode(keys);
        } catch (Exception e) {
            // Any parse failure of the outer list is reported as status 402.
            throw new BleErrorStatus(402);
        }

        // Default entries for the reserved writable tags
        List<Permission> permissions = new ArrayList<Permission>();
        permissions.add(Permission.WRITABLE);
        permissions.add(Permission.WRITE_WITHOUT_SECURITY);
        keyMap.put(new ApduData(ApduData.SECOND_RESERVED_TAG), new KeyResponse(new ApduData(ApduData.SECOND_RESERVED_TAG), new byte[0], permissions, false));

        List<Permission> permissionsCoarse = new ArrayList<Permission>();
        permissionsCoarse.add(Permission.WRITABLE);
        permissionsCoarse.add(Permission.WRITE_WITHOUT_SECURITY);
        keyMap.put(new ApduData(ApduData.FIRST_RESERVED_TAG), new KeyResponse(new ApduData(ApduData.FIRST_RESERVED_TAG), new byte[0], permissionsCoarse, false));

        // iterate over data
        for (int i = 0; i < tlvList.size(); i++) {

            // A fresh permission list for each TLV; required tags get it empty.
            List<Permission> statement = new ArrayList<Permission>();
            Tlv t = tlvList.get(i);

            // Leading zero bytes are trimmed so the tag matches the constants byte for byte; a
            // zero tag becomes {0}.
            byte[] bytes = trimLeadingZeros(ByteUtils.toBytes(t.getTag()));

            if (isReservedTag(bytes)) {
                continue;
            } else if (Arrays.equals(bytes, ApduData.FIRST_REQUIRED_TAG)) {
                // Required tags are stored as predefined with no permissions. A later duplicate
                // replaces an earlier one.
                keyMap.put(new ApduData(ApduData.FIRST_REQUIRED_TAG), new KeyResponse(new ApduData(ApduData.FIRST_REQUIRED_TAG), t.getValue(), statement, true));
                continue;
            } else if (Arrays.equals(bytes, ApduData.SECOND_REQUIRED_TAG)) {
                keyMap.put(new ApduData(ApduData.SECOND_REQUIRED_TAG), new KeyResponse(new ApduData(ApduData.SECOND_REQUIRED_TAG), t.getValue(), statement, true));
           } else if (Arrays.equals(bytes, ApduData.THIRD_REQUIRED_TAG)) {
                keyMap.put(new ApduData(ApduData.THIRD_REQUIRED_TAG), new KeyResponse(new ApduData(ApduData.THIRD_REQUIRED_TAG), t.getValue(), statement, true));
                continue;
            } else if (Arrays.equals(bytes, ApduData.PERMISSION_TAG)) {
                try {
                    byte[] val = t.getValue();
                    // The first value byte is the permission byte. An empty value throws here, and
                    // the entry is only logged and skipped.
                    byte permissionByte = val[0];

                    // Each flag needs every bit of its mask set.
                    if ((permissionByte & Permission.WRITE_WITHOUT_SECURITY.mask) == Permission.WRITE_WITHOUT_SECURITY.mask) {
                        statement.add(Permission.WRITE_WITHOUT_SECURITY);
                    }
                    if ((permissionByte & Permission.READ_WITHOUT_SECURITY.mask) == Permission.READ_WITHOUT_SECURITY.mask) {
                        statement.add(Permission.READ_WITHOUT_SECURITY);
                    }
                    if ((permissionByte & Permission.WRITABLE.mask) == Permission.WRITABLE.mask) {
                        statement.add(Permission.WRITABLE);
                    }
                    if ((permissionByte & Permission.READABLE.mask) == Permission.READABLE.mask) {
                        statement.add(Permission.READABLE);
                    }
                    if ((permissionByte & Permission.REMOVE_IF_ABSENT.mask) == Permission.REMOVE_IF_ABSENT.mask) {
                        statement.add(Permission.REMOVE_IF_ABSENT);
                    }
                    if ((permissionByte & Permission.OVERWRITE_IF_PRESENT.mask) == Permission.OVERWRITE_IF_PRESENT.mask) {
                        statement.add(Permission.OVERWRITE_IF_PRESENT);
                    }

                    // construct inner TLVs from value
                    List<Tlv> innerTlvs;
                    try {
                       // Inner TLVs start after the permission byte. Anything other than exactly
                       // one inner TLV skips the entry without error.
                       innerTlvs = tlvCodec.decodeFrom(val, 1);
                        if (innerTlvs.size() != 1) continue;
                    } catch (Exception e) {
                        throw new BleErrorStatus(402);
                    }

                    // get tag ID and value
                    Tlv inner = innerTlvs.get(0);
                    ApduData tagId = new ApduData(trimLeadingZeros(ByteUtils.toBytes(inner.getTag())));
                    bytes = trimLeadingZeros(ByteUtils.toBytes(inner.getTag()));

                    // A wrapped reserved tag is dropped as well, so the defaults above stay.
                    if (isReservedTag(bytes)) {
                        continue;
                    }

                    boolean transportSpecificTagExists = false;
                    Set<ApduData> tagSet = keyMap.keySet();
                    Iterator<ApduData> tagIter = tagSet.iterator();

                    while (tagIter.hasNext()) {
                        ApduData tag = tagIter.next();

                        if (tag.equals(tagId)) {
                            transportSpecificTagExists = true;
                            break;
                        }
                    }
                    // A wrapped entry never overrides a required tag or a tag already in the map,
                    // so the first occurrence of a tag wins.
                    if (!Arrays.equals(tagId.value, ApduData.FIRST_REQUIRED_TAG) && !Arrays.equals(tagId.value, ApduData.SECOND_REQUIRED_TAG) && !Arrays.equals(tagId.value, ApduData.THIRD_REQUIRED_TAG) && !transportSpecificTagExists) {
                        keyMap.put(tagId, new KeyResponse(tagId, inner.getValue(), statement, false));
                    }
                } catch (BleErrorStatus e) {
                    throw e;
                } catch (Exception e) {
                    log.logError("Error adding general purpose tags", e);
                }
            }
        }

        ApduData floorFine = new ApduData(ApduData.FIRST_REQUIRED_TAG);
        ApduData floorCoarse = new ApduData(ApduData.SECOND_REQUIRED_TAG);
        ApduData floorNetwork = new ApduData(ApduData.THIRD_REQUIRED_TAG);

        // check that all three required tags exist, if a single one is missing throw exception
        if (!keyMap.containsKey(floorFine) || !keyMap.containsKey(floorCoarse) || !keyMap.containsKey(floorNetwork)) {
            throw new BleErrorStatus(402);
        }

        return keyMap;
    }

    /**
     * Adds a readable status entry to the given key if the status is 1
     * @param sendCommandPayload  the key to add the status entry to
     * @param status the status to store
     */
    public static void sendReadablePermission(Key sendCommandPayload, int status) {
        // Only status 1 adds an entry: STATUS_TAG with value {1}, READABLE and not predefined.
        // encode drops this tag as reserved.
        switch(status) {
            case 1:
                List<KeyResponse.Permission> permissions = new ArrayList<>();
                permissions.add(KeyResponse.Permission.READABLE);
                sendCommandPayload.putResponse(new KeyResponse(new ApduData(ApduData.STATUS_TAG),
                        new byte[]{(byte) status},
                        permissions,
                        false));
                break;
            default:
                // nothing to add for other statuses
        }
    }

    /**
     * Returns true if the TLV-tagId is stored in the reservedTagIds, false otherwise.
     *
     * @param tagId the tagId to check
     * @return true if the TLV-tagId is stored in the reservedTagIds, false otherwise.
     */
    private static boolean isReservedTag(byte[] tagId) {
        boolean reserved = false;

        // Stops at the first match.
        for (int i = 0; i < reservedTagIds.size() && !reserved; i++) {
            byte[] bytes = reservedTagIds.get(i);

            if (Arrays.equals(bytes, tagId)) {
                reserved = true;
            }
        }

        return reserved;
    }

    /**
     * Goes through bytes, and removes all leading zeros.
     *
     * @param bytes the bytes to remove the leading zeros from
     * @return an array without leading zeros
     */
    private static byte[] trimLeadingZeros(byte[] bytes) {
        byte[] result;
        int firstNotZero = -1;

        for (int i = 0; i < bytes.length && firstNotZero == -1; i++) {
            if (bytes[i] != 0) {
                firstNotZero = i;
            }
        }
        // An empty or all-zero array becomes {0}, so a zero tag still has one byte to compare. For
        // example, {0,0,0x5F} trims to {0x5F}.
        if (firstNotZero == -1) {
            result = new byte[]{0};
        } else {
            result = new byte[bytes.length - firstNotZero];
            System.arraycopy(bytes, firstNotZero, result, 0, result.length);
        }

        return result;
    }
}
