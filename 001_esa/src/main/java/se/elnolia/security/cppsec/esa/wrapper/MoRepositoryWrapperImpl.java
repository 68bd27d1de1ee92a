/*
 * Delegates lookups to the MoRepository singleton. The method is synchronized on this wrapper, so
 * calls through the shared factory instance run one at a time.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import se.elnolia.cello.moframework.ManagedObject;
import se.elnolia.cello.moframework.MoRepository;

public class MoRepositoryWrapperImpl implements MoRepositoryWrapper {

	@Override
	public synchronized ManagedObject lookup(String moName) {
		return MoRepository.instance().lookup(moName);
	}

}
