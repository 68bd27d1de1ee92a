package se.elnolia.cello.support.sigutil;

import java.util.HashMap;
import java.util.Map;

import enea.ose.system.OseProcess;

/**
 * Stand-in for the node's OSE name server: finds a process by the name it was registered under.
 */
public class OseNameServer {

	private static final Map<String, OseProcess> processes = new HashMap<String, OseProcess>();

	private OseNameServer() {
	}

	public static synchronized void register(String name, OseProcess process) {
		processes.put(name, process);
	}

	/** @return the process, or null when none has the name */
	public static synchronized OseProcess lookup(String name) {
		return processes.get(name);
	}
}
