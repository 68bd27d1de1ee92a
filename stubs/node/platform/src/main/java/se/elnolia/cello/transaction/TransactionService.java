package se.elnolia.cello.transaction;

/**
 * Stand-in for the node's transaction service.
 */
public interface TransactionService {

	AdvisoryLock getAdvisoryLock();

	DatabaseHandler getDatabaseHandler();

	TransactionFactory getTransactionFactory();
}
