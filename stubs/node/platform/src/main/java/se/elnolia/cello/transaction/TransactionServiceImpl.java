/*
 * One instance per JVM returns the same lock, handler and factory each call.
 */
package se.elnolia.cello.transaction;

/**
 * Stand-in for the node's transaction service, one per JVM.
 */
public class TransactionServiceImpl implements TransactionService {

	private static final TransactionServiceImpl instance = new TransactionServiceImpl();

	private final AdvisoryLock advisoryLock = new AdvisoryLock();
	private final DatabaseHandler databaseHandler = new DatabaseHandler();
	private final TransactionFactory transactionFactory = new TransactionFactory();

	private TransactionServiceImpl() {
	}

	public static TransactionServiceImpl instance() {
		return instance;
	}

	public AdvisoryLock getAdvisoryLock() {
		return advisoryLock;
	}

	public DatabaseHandler getDatabaseHandler() {
		return databaseHandler;
	}

	public TransactionFactory getTransactionFactory() {
		return transactionFactory;
	}
}
