package app.hce.protocol;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * Hands a reader's APDUs to the HCE stack: the SELECT of the stack's AID to StackVersionDetector,
 * every later command to one IsoDepProtocolLayer, which completes and cleans up on deactivation.
 */
public class KeyCardService extends HostApduService {
    private IsoDepProtocolLayer layer;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (layer == null || isSelect(apdu)) {
            StackVersionDetector.StackVersion version = new StackVersionDetector().detectVersion(apdu);
            if (version != StackVersionDetector.StackVersion.STACK_UNKNOWN) {
                layer = new IsoDepProtocolLayer(version);
            }
            return version.getStatusBytes();
        }
        return layer.processApdu(apdu);
    }

    private static boolean isSelect(byte[] apdu) {
        return apdu.length > 1 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4;
    }

    @Override
    public void onDeactivated(int reason) {
        if (layer != null) {
            layer.complete();
            layer.cleanUp();
            layer = null;
        }
    }
}
