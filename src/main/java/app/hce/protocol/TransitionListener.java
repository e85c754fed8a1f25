package app.hce.protocol;

/**
 * A transition listener.
 * This interface needs to be implemented if you
 * want to know what the context/state machine is
 * doing.
 *
 *
 * @see StatefulComponent
 * @see StateTransition
 */
public interface TransitionListener<C extends StatefulComponent> extends StateListener {
    /**
     * Called when a particular state transition has
     * been executed on a state machine.
     * This is where you put your additional code (actions)
     * to be executed when the state machine transitions
     * from one state to another.
     *
     *
     * @param component The component that has transitioned its state
     */
    void onTransition(C component) throws ProtocolViolationException;
}
