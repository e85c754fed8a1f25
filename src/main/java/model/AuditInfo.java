package model;

/**
 * The result of an opening: the audit version (the result code) and the encoded audit data.
 */
public class AuditInfo {
    private final byte version;
    private final String data;

    public AuditInfo(byte version, String data) {
        this.version = version;
        this.data = data;
    }

    public byte getVersion() {
        return version;
    }

    public String getData() {
        return data;
    }
}
