package enea.ose.system;

/**
 * Stand-in for the OSE platform's sendable-signal type: a signal that can be written to its buffer.
 */
public interface OutSignal {

	int getSigNo();
}
