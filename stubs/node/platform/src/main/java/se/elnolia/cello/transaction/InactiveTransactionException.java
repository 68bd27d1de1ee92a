package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's exception for a transaction that is no longer active.
 */
public class InactiveTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InactiveTransactionException(String message) {
		super(message);
	}
}
