package app.hce.protocol;

import android.os.Build;

/**
 * Whether the BluetoothLeScanner API (Android 5) is there.
 */
public class FeatureCheck {
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
