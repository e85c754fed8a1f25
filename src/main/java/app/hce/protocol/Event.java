package app.hce.protocol;

/**
 * An event that moves a StateMachine from one state to the next; implemented by enums.
 */
public interface Event {
    String name();
}
