/*
 * Base for components whose state is set and queried by an owning StateMachine. Each instance gets
 * an id from a counter shared by the class, formatted as the number, a colon and the runtime
 * simple class name, e.g. "3:StateHandler"; equals, hashCode and toString all use it. dispatch and
 * canTransition go through the owner, so setOwner must be called first. finish sets the finished
 * flag and releases a one-count latch.
 */
package app.hce.protocol;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatefulComponent implements Serializable{
	/**
	 * Next id to hand out, shared by all instances and subclasses; only changed inside
	 * allocateId's lock.
	 */
	private static volatile long nextId = 1;
	private Event listener;
	private SessionStateType state;
	private final AtomicBoolean finished = new AtomicBoolean(false);
	private final CountDownLatch doneLatch = new CountDownLatch(1);
	private StateMachine owner;
	private static final String tag = ClassNames.getName(StatefulComponent.class);

	public SessionStateType getState() {
		return state;
	}

	/**
	 * Locks on the class so two instances built at the same time never get the same number.
	 */
	protected long allocateId() {
		synchronized (StatefulComponent.class) {
			return nextId++;
		}
	}

	/**
	 * Set during construction; getClass() gives the runtime subclass, so a StateHandler gets an id
	 * such as "3:StateHandler".
	 */
	private final String id = allocateId() + ":" + getClass().getSimpleName();

	protected void setOwner(StateMachine<? extends StatefulComponent> owner) {
		this.owner = owner;
	}

	/**
	 * Hands the event to the owner with this component as the target; owner must already be set.
	 */
	public void dispatch(Event trigger) throws ProtocolViolationException {
		owner.dispatch(trigger, this);
	}

	public void setState(SessionStateType newState) {
		this.state = newState;
	}

	/**
	 * Two components are equal only when they have the same runtime class and the same id; a
	 * serialized copy keeps its id and so equals the original.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		StatefulComponent other = (StatefulComponent) obj;
		return this.id.equals(other.id);
	}

	public boolean isFinished() {
		return finished.get();
	}

	/**
	 * Asks the owner whether the event is allowed for this component.
	 */
	public boolean canTransition(Event event) {
		return owner.canTransition(event, this);
	}

	/**
	 * Marks the component finished and counts the latch down; once the latch is at zero, further
	 * calls do not change it.
	 */
	protected void finish() {
		finished.set(true);
		doneLatch.countDown();
	}

	/**
	 * Matches equals, since both use only id.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	void setListener(Event listener) {
		this.listener = listener;
	}
	@Override public String toString() {
		return id;
	}
}
