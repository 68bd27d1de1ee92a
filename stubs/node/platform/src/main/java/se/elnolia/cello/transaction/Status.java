package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's state of a transaction.
 */
public enum Status {
	ACTIVE, COMMITTED, ROLLED_BACK
}
