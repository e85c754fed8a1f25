// Stand-in for the lock SDK's error type (no public artifact): only what app/hce/protocol calls.
package errors;

/**
 * An opening or key error, by its numeric code.
 */
public class BleErrorStatus extends Exception {
    private final int code;

    public BleErrorStatus(int code) {
        super("Error " + code + ": " + describe(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String describe(int code) {
        switch (code) {
            case 401: return "an opening is already running";
            case 402: return "invalid key";
            case 403: return "Bluetooth is not available";
            case 404: return "Bluetooth permission missing";
            case 405: return "Bluetooth is turned off";
            case 406: return "the lock disconnected";
            case 409: return "the lock's service was not found";
            case 410: return "no lock in reach";
            case 412: return "unsupported lock version";
            case 414: return "the key was refused";
            case 501: return "location permission missing";
            case 502: return "location is turned off";
            default: return "opening failed";
        }
    }
}
