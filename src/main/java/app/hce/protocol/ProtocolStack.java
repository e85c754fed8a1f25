/*
 * Places a JustinProtocolLayer beneath a SecureSessionProtocol adapter and sends each incoming
 * packet to the adapter. exchange returns whatever the adapter produces.
 */
package app.hce.protocol;

public class ProtocolStack {

    private SecureSessionProtocol adapter;
    private JustinProtocolLayer layer;
    private Logger log = LoggerFactory.getLogger(ProtocolStack.class);

    /**
     * Initializes the stack layers.
     */
    public ProtocolStack(KeyProvider2 transport, KeyProvider keyStore) {
        log.logInfo("Initializing JustinStack0100 layer");
        // The layer is built first because the adapter takes it as its constructor argument.
        layer = new JustinProtocolLayer(transport, keyStore);
        adapter = new SecureSessionProtocol(layer);
        log.logInfo("JustinStack0100 layer initialized");
    }

    public byte[] exchange(byte[] input) {
        return adapter.processPacket(input);
    }
}
