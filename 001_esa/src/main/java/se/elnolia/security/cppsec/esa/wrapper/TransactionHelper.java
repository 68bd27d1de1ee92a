/*
 * Wraps the transaction framework so callers can create, commit, roll back or restart transactions
 * and see failures as SecurityActivationException. All transactions come from one
 * TransactionFactory fetched when this class is initialised. A replacement set through
 * TransactionServiceWrapperFactory.setInstance therefore only affects this class if it is
 * installed before the first use.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import se.elnolia.cello.transaction.Control;
import se.elnolia.cello.transaction.InactiveTransactionException;
import se.elnolia.cello.transaction.Status;
import se.elnolia.cello.transaction.TransactionFactory;
import se.elnolia.cello.transaction.TransactionRolledBackException;
import se.elnolia.security.cppsec.esa.SecurityActivationException;

public class TransactionHelper {

	private static final TransactionFactory txFactory = TransactionServiceWrapperFactory.getTransactionServiceWrapper().getTransactionFactory();

	/**
	 * Passed to TransactionFactory.create by the create and restart overloads that take no
	 * timeout.
	 */
	private static final int DEFAULT_TX_TIMEOUT = 900;

	public static Control create() throws SecurityActivationException {

		return create(DEFAULT_TX_TIMEOUT);
	}

	public static Control create(int timeout) throws SecurityActivationException {

		try {
			return txFactory.create(timeout);
		} catch (TransactionRolledBackException e) {
			throw new SecurityActivationException("Configuration failed due to rolled back transaction.", e);
		}
	}

	/**
	 * Commits first, then opens a fresh transaction. If the commit throws, no new transaction is
	 * created and the caller is left with only the old control.
	 */
	public static Control restart(Control control) throws SecurityActivationException {

		TransactionHelper.commit(control);
		return create(DEFAULT_TX_TIMEOUT);
	}

	public static Control restart(Control control,int timeout) throws SecurityActivationException {

		TransactionHelper.commit(control);
		return create(timeout);
	}

	public static void commit(Control control) throws SecurityActivationException {
		try {
			// A null control, or one whose coordinator status is anything but ACTIVE, is skipped
			// without error.
			if ((control != null) && (isActive(control))) {
				control.getTerminator().commit();
			}
		} catch (TransactionRolledBackException e) {
			throw new SecurityActivationException("Configuration failed due to rolled back transaction.", e);
		} catch (InactiveTransactionException e) {
			throw new SecurityActivationException("Configuration failed due to inactive transaction.", e);
		}
	}

	public static void rollback(Control control) throws SecurityActivationException {
		try {
			if ((control != null) && (isActive(control))) {
				control.getTerminator().rollback();
			}
			
		} catch (InactiveTransactionException e) {
			throw new SecurityActivationException("Configuration failed due to inactive transaction.", e);
		}
	}

	private static boolean isActive(Control control) {
		if (control.getCoordinator().getStatus() != Status.ACTIVE) {
			return false;
		}
		return true;
	}
}
