package beacon.broadcast;

/**
 * Adds no members of its own; it only extends BeaconBaseListener.
 */
@Deprecated
public interface BeaconCallback extends BeaconBaseListener {}
