package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's exception for a transaction that was rolled back.
 */
public class TransactionRolledBackException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransactionRolledBackException(String message) {
		super(message);
	}
}
