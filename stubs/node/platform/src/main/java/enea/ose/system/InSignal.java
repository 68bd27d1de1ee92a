package enea.ose.system;

/**
 * Stand-in for the OSE platform's received-signal type: a signal that can be read from its buffer.
 */
public interface InSignal {

	int getSigNo();
}
