package app.hce.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One entry of a key: a tag, its value and what a reader may do with it. A fixed (predefined)
 * entry is always readable and never writable.
 */
public class KeyResponse {

    public enum Permission {
        READABLE(0x01), WRITABLE(0x02), READ_WITHOUT_SECURITY(0x04), WRITE_WITHOUT_SECURITY(0x08),
        REMOVE_IF_ABSENT(0x10), OVERWRITE_IF_PRESENT(0x20);

        public final byte mask;

        Permission(int mask) {
            this.mask = (byte) mask;
        }
    }

    private final ApduData tag;
    private byte[] data;
    private final List<Permission> permissions;
    private final boolean fixed;

    public KeyResponse(ApduData tag, byte[] data, List<Permission> permissions, boolean fixed) {
        this.tag = tag;
        this.data = data;
        this.permissions = new ArrayList<>(permissions);
        this.fixed = fixed;
    }

    public ApduData getTag() {
        return tag;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isFixed() {
        return fixed;
    }

    public Collection<Permission> getPermissions() {
        return permissions;
    }

    public String getDetails() {
        return (data == null ? 0 : data.length) + " bytes " + permissions + (fixed ? " fixed" : "");
    }
}
