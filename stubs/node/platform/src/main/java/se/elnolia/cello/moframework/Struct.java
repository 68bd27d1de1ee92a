package se.elnolia.cello.moframework;

/**
 * Stand-in for the node MO framework's struct attribute: named members.
 */
public interface Struct {

	/** @throws MoAccessException when the struct has no member of that name */
	Object getValue(String name) throws MoAccessException;
}
