package app.hce.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A state transition implementation for use in state machines.
 * @see Event
 *
 **/
public final class StateTransition {

    /**
     * Transitions constructed on this thread and not yet drained. Each thread keeps its own list,
     * created on the first registration.
     */
    private static ThreadLocal<List<StateTransition>> transitions = new ThreadLocal<List<StateTransition>>();

    /** The event that fires the transition */
    private Event event;
    /** The state before the transition is executed */
    private SessionStateType stateFrom;
    /** The state after the transition is complete */
    private SessionStateType stateTo;
    /** Transition enabled / disabled */
    private boolean enabled;

    /**
     * Creates a state transition.
     * The transition is activated by an event (see {@link Event})
     * and defines a state pair (state before the transition
     * and state after the transition).
     * 
     * @param   event       The event that triggers the transition
     * @param   stateTo     The state after executing the transition
     * @param   enabled     Whether the transition is enabled
     */
    protected StateTransition(Event event, SessionStateType stateTo, boolean enabled){
        this.event            = event;
        this.stateTo          = stateTo;
        this.enabled          = enabled;

        // Every instance joins the pending list of the constructing thread until drainPending is
        // called on that same thread.
        StateTransition.registerPending(this);
    }

    /**
     * Returns pending transitions and removes them from the current thread
     * @return All pending transitions
     */
    protected static List<StateTransition> drainPending() {
        // Null when nothing was constructed since the last drain. Removing the entry means the
        // next registration starts a fresh list.
        List<StateTransition> result = transitions.get();
        transitions.remove();
        return result;
    }

    /**
     * Adds a new transition to the list of pending transitions in the current thread
     * @param t Transition to add
     */
    private static void registerPending(StateTransition t){
        List<StateTransition> l = transitions.get();
        if (l == null){
            l = new ArrayList<StateTransition>();
            transitions.set(l);
        }
        l.add(t);
    }

    protected Event getEvent(){
        return event;
    }

    protected SessionStateType getStateFrom() {
        return stateFrom;
    }

    /**
     * Chains the supplied transitions
     * @param transitions Transitions to chain
     * @return caller Transition
     */
    public StateTransition chainTo(StateTransition... transitions) {
        for (StateTransition transition : transitions) {
            // Each argument starts where this transition ends. The return value is this
            // transition, not the chained ones. stateFrom stays null on any transition that is
            // never chained.
            transition.setStateFrom(this.stateTo);
        }
        return this;
    }

    protected void setStateFrom(SessionStateType stateFrom) {
        this.stateFrom = stateFrom;
    }

    @Override
    public boolean equals(Object obj) {
        if (this==obj)
            return true;
        if (obj==null || getClass() != obj.getClass())
            return false;

        StateTransition other=(StateTransition)obj;

        // Identity is event plus stateFrom; stateTo and enabled are ignored. Both fields must be
        // non-null here and in hashCode.
        if (!event.equals(other.event))
            return false;
        if (!stateFrom.equals(other.stateFrom))
            return false;

        return true;
    }

    protected boolean isEnabled() {
        return enabled;
    }

    protected SessionStateType getStateTo() {
        return stateTo;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal transitions hash alike.
        int result=event.hashCode();

        result = result*31+stateFrom.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "Transition{" +
                "event=" + event +
                ", stateFrom=" + stateFrom +
                ", stateTo=" + stateTo +
                '}';
    }
}
