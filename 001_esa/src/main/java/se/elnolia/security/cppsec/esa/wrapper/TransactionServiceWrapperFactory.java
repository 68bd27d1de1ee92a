/*
 * Keeps one shared TransactionServiceWrapper, built lazily as TransactionServiceWrapperImpl under
 * the class lock. setInstance replaces it, but TransactionHelper keeps the factory it read at its
 * own initialisation.
 */
package se.elnolia.security.cppsec.esa.wrapper;

public class TransactionServiceWrapperFactory {

	private static TransactionServiceWrapper instance = null;
	
	private TransactionServiceWrapperFactory() {
	}

	public static TransactionServiceWrapper getTransactionServiceWrapper() {
		synchronized (TransactionServiceWrapperFactory.class) {
			if (instance == null) {
				instance = new TransactionServiceWrapperImpl();
			}
			return instance;
		}
	}

	public static void setInstance(TransactionServiceWrapper wrapperInstance) {
		synchronized (TransactionServiceWrapperFactory.class) {
			instance = wrapperInstance;
		}
	}
}
