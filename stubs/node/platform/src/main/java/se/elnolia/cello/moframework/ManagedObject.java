package se.elnolia.cello.moframework;

import java.util.HashMap;
import java.util.Map;

import se.elnolia.cello.transaction.Coordinator;
import se.elnolia.cello.transaction.Status;

/**
 * Stand-in for the node MO framework's managed object: attributes held in memory. A change made in
 * a transaction is undone when the transaction rolls back; a null coordinator changes at once.
 */
public abstract class ManagedObject {

	private final String ldn;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	protected ManagedObject(String ldn) {
		this.ldn = ldn;
	}

	public String getLdn() {
		return ldn;
	}

	protected synchronized Object get(String name) {
		return attributes.get(name);
	}

	protected synchronized void set(final String name, Object value, Coordinator coordinator) throws MoAccessException {
		checkActive(coordinator);
		final boolean had = attributes.containsKey(name);
		final Object old = attributes.put(name, value);
		if (coordinator != null) {
			coordinator.addUndo(new Runnable() {
				public void run() {
					synchronized (ManagedObject.this) {
						if (had) {
							attributes.put(name, old);
						} else {
							attributes.remove(name);
						}
					}
				}
			});
		}
	}

	protected void checkActive(Coordinator coordinator) throws MoAccessException {
		if (coordinator != null && coordinator.getStatus() != Status.ACTIVE) {
			throw new MoAccessException("Transaction not active", ldn, coordinator.getStatus());
		}
	}

	public String toString() {
		return ldn;
	}
}
