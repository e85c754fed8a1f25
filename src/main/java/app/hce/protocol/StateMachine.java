package app.hce.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The state machine engine. StateMachineBuilder builds it from StateTransitions; each event fired on a
 * component looks up the transition from the component's state and runs, on the executor, the
 * exit listeners of the old state, the event's listeners and the enter listeners of the new one.
 */
public class StateMachine<C extends StatefulComponent> {
    private final SessionStateType startState;
    private final Map<SessionStateType, Map<Event, StateTransition>> transitions = new HashMap<>();
    private final Map<Object, List<TransitionListener>> enter = new HashMap<>();
    private final Map<Object, List<TransitionListener>> exit = new HashMap<>();
    private final Map<Object, List<TransitionListener>> events = new HashMap<>();
    private Executor executor = new SerialExecutor();
    private boolean repeatable;

    StateMachine(SessionStateType startState) {
        this.startState = startState;
    }

    public SessionStateType getStartState() {
        return startState;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    /**
     * Takes the transitions built on this thread since the last build and the executor to run on.
     */
    @SuppressWarnings("unchecked")
    public <C2 extends StatefulComponent> StateMachine<C2> build(Executor executor) {
        this.executor = executor;
        List<StateTransition> pending = StateTransition.drainPending();
        if (pending != null) {
            for (StateTransition t : pending) {
                Map<Event, StateTransition> from = transitions.get(t.getStateFrom());
                if (from == null) {
                    transitions.put(t.getStateFrom(), from = new HashMap<>());
                }
                from.put(t.getEvent(), t);
            }
        }
        return (StateMachine<C2>) this;
    }

    public StateMachine<C> onEnter(SessionStateType state, TransitionListener<? extends StatefulComponent> listener) {
        return add(enter, state, listener);
    }

    public StateMachine<C> onExit(SessionStateType state, TransitionListener<? extends StatefulComponent> listener) {
        return add(exit, state, listener);
    }

    public StateMachine<C> onEvent(Event event, TransitionListener<? extends StatefulComponent> listener) {
        return add(events, event, listener);
    }

    private StateMachine<C> add(Map<Object, List<TransitionListener>> map, Object key, TransitionListener listener) {
        List<TransitionListener> list = map.get(key);
        if (list == null) {
            map.put(key, list = new ArrayList<>());
        }
        list.add(listener);
        return this;
    }

    /**
     * Puts the component in the start state and runs that state's enter listeners.
     */
    public void start(final C component) {
        component.setOwner(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                component.setState(startState);
                call(enter, startState, component);
            }
        });
    }

    public void dispatch(Event event, C component) throws ProtocolViolationException {
        if (!fire(event, component)) {
            throw new ProtocolViolationException("Invalid event " + event.name() + " in state "
                    + component.getState() + " for " + component);
        }
    }

    /**
     * Fires the event if the component's state has a transition for it; returns whether it had.
     */
    public boolean canTransition(Event event, C component) {
        return fire(event, component);
    }

    private boolean fire(final Event event, final C component) {
        if (component.isFinished() && !repeatable) {
            return false;
        }
        final SessionStateType from = component.getState();
        Map<Event, StateTransition> byEvent = transitions.get(from);
        final StateTransition transition = byEvent == null ? null : byEvent.get(event);
        if (transition == null) {
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                component.setListener(event);
                call(exit, from, component);
                call(events, event, component);
                component.setState(transition.getStateTo());
                call(enter, transition.getStateTo(), component);
                if (transition.isEnabled()) {
                    component.finish();
                }
            }
        });
        return true;
    }

    private void call(Map<Object, List<TransitionListener>> map, Object key, C component) {
        List<TransitionListener> list = map.get(key);
        if (list != null) {
            for (TransitionListener listener : new ArrayList<>(list)) {
                listener.onTransition(component);
            }
        }
    }
}
