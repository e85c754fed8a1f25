package app.hce.protocol;

import android.content.Context;
import android.os.Build;

/**
 * From Android 6 to 11 a BLE scan needs the location permission and location turned on; from
 * Android 12 the nearby-devices permissions replace it.
 */
public class LocationUtil {
    public static boolean requiresLocation(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }
}
