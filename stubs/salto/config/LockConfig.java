// Stand-in for the lock SDK's opening configuration (no public artifact): only what app/hce/protocol calls.
package config;

public class LockConfig {
    private final int settings;

    private LockConfig(int settings) {
        this.settings = settings;
    }

    /** The opening mode; mode 1 marks the key's status entry readable (AccessControlCodec). */
    public int getSettings() {
        return settings;
    }

    public static class LockConfigBuilder {
        private int mode;

        public LockConfigBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public LockConfig build() {
            return new LockConfig(mode);
        }
    }
}
