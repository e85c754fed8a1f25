package app.hce.protocol;

/**
 * Marker for the listeners a StateMachine calls.
 */
public interface StateListener {
}
