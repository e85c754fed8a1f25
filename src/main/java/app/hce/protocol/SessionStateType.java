package app.hce.protocol;

/**
 * A state of a StateMachine; implemented by enums.
 */
public interface SessionStateType {
    String name();
}
