package se.elnolia.cello.transaction;

/**
 * Stand-in for the node transaction service's factory of transactions.
 */
public class TransactionFactory {

	TransactionFactory() {
	}

	/**
	 * @param timeout seconds after which a commit rolls the transaction back
	 */
	public Control create(int timeout) throws TransactionRolledBackException {
		return new Control(timeout);
	}
}
