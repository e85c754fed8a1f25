/*
 * Assembles a StateMachine from a start state and StateTransition objects made by the nested
 * TransitionBuilder; buildOnce yields a non-repeatable machine.
 */
package app.hce.protocol;

public class StateMachineBuilder<C extends StatefulComponent> {
    private StateMachine<C> machine;

    private StateMachineBuilder(SessionStateType initialState) {
        machine = new StateMachine<>(initialState);
    }

    public static TransitionBuilder transition(Event event) {
        return new TransitionBuilder(event);
    }

    public static <C extends StatefulComponent> StateMachineBuilder<C> create(SessionStateType initialState) {
        return new StateMachineBuilder<>(initialState);
    }

    // Convierte la cadena lineal en una MEF
    public <C1 extends StatefulComponent> StateMachine<C1> buildWith(boolean repeatable, StateTransition... transitions) {

        // Only the transitions passed here are given the machine's start state as their origin.
        for (StateTransition stateTransition : transitions) {
            stateTransition.setStateFrom(machine.getStartState());
        }

        machine.setRepeatable(repeatable);

        // Unchecked cast: the machine is returned under the caller's C1, whatever C was.
        return (StateMachine<C1>) machine;
    }

    public <C1 extends StatefulComponent> StateMachine<C1> buildOnce(StateTransition... transitions) {
        return buildWith(false, transitions);
    }

    public static class TransitionBuilder {
        private Event trigger;

        private TransitionBuilder(Event event) {
            trigger = event;
        }

        /**
         * toState and toReentrantState differ only in the flag passed to StateTransition: false
         * here, true for reentrant.
         */
        public StateTransition toState(SessionStateType next) {
            return new StateTransition(trigger, next, false);
        }

        public StateTransition toReentrantState(SessionStateType next) {
            return new StateTransition(trigger, next, true);
        }
    }
}
