package se.elnolia.cello.moframework;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the node MO framework's repository: the managed objects by their LDN. The node
 * platform adds them.
 */
public class MoRepository {

	private static final MoRepository instance = new MoRepository();

	private final Map<String, ManagedObject> objects = new HashMap<String, ManagedObject>();

	private MoRepository() {
	}

	public static MoRepository instance() {
		return instance;
	}

	public synchronized void add(ManagedObject mo) {
		objects.put(mo.getLdn(), mo);
	}

	/** @return the MO, or null when none has the LDN */
	public synchronized ManagedObject lookup(String ldn) {
		return objects.get(ldn);
	}

	public synchronized void clear() {
		objects.clear();
	}
}
