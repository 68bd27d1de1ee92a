package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's terminator, which ends a transaction. A commit after
 * the transaction's timeout rolls it back instead.
 */
public class Terminator {

	private final Coordinator coordinator;
	private final long deadline;

	Terminator(Coordinator coordinator, long deadline) {
		this.coordinator = coordinator;
		this.deadline = deadline;
	}

	public void commit() throws TransactionRolledBackException, InactiveTransactionException {
		checkActive();
		if (System.currentTimeMillis() > deadline) {
			coordinator.end(false);
			throw new TransactionRolledBackException("Transaction timed out");
		}
		coordinator.end(true);
	}

	public void rollback() throws InactiveTransactionException {
		checkActive();
		coordinator.end(false);
	}

	private void checkActive() throws InactiveTransactionException {
		if (coordinator.getStatus() != Status.ACTIVE) {
			throw new InactiveTransactionException("Transaction is " + coordinator.getStatus());
		}
	}
}
