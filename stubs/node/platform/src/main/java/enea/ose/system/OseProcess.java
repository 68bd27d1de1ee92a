package enea.ose.system;

import java.io.IOException;

import enea.ose.io.SignalInputStream;

/**
 * Stand-in for an OSE process that other processes send signals to. In this stand-in the process
 * lives in the same JVM and handles one signal at a time, in the sender's thread.
 */
public abstract class OseProcess {

	private final String name;

	protected OseProcess(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Handles one received signal.
	 *
	 * @param sigNo the signal number
	 * @param in the signal's body
	 * @return the signal sent back, or null when the process sends none
	 */
	public abstract UnlinkedSignal receive(int sigNo, SignalInputStream in) throws IOException;

	public String toString() {
		return "OseProcess(" + name + ")";
	}
}
