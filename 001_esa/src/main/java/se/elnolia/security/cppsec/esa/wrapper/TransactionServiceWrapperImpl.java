/*
 * Forwards each TransactionService call to TransactionServiceImpl.instance(), looking the
 * singleton up again on every call rather than keeping a reference.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import se.elnolia.cello.transaction.AdvisoryLock;
import se.elnolia.cello.transaction.DatabaseHandler;
import se.elnolia.cello.transaction.TransactionFactory;
import se.elnolia.cello.transaction.TransactionServiceImpl;

public class TransactionServiceWrapperImpl implements TransactionServiceWrapper {

	@Override
	public AdvisoryLock getAdvisoryLock() {

		return TransactionServiceImpl.instance().getAdvisoryLock();
	}

	@Override
	public DatabaseHandler getDatabaseHandler() {

		return TransactionServiceImpl.instance().getDatabaseHandler();
	}

	@Override
	public TransactionFactory getTransactionFactory() {

		return TransactionServiceImpl.instance().getTransactionFactory();
	}
	
	/**
	 * Answers with the constant 0 without consulting TransactionServiceImpl.
	 */
	public int getMaximumTransactionSize() {

		return 0;
	}

}
