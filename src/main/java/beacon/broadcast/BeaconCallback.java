package beacon.broadcast;

import org.altbeacon.beacon.InternalBeaconConsumer;

/**
 * Adds no members of its own; it only extends InternalBeaconConsumer.
 */
@Deprecated
public interface BeaconCallback extends InternalBeaconConsumer {}
