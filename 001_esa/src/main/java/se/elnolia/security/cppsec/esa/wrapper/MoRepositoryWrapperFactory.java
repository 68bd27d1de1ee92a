/*
 * Lazily creates one shared MoRepositoryWrapperImpl under the class lock. setInstance swaps in
 * another wrapper for all later getMoRepositoryWrapper calls, and a null makes the next call build
 * a new default.
 */
package se.elnolia.security.cppsec.esa.wrapper;

public class MoRepositoryWrapperFactory {

	private static MoRepositoryWrapper wrapperInstance;

	private MoRepositoryWrapperFactory() {
	}

	public static MoRepositoryWrapper getMoRepositoryWrapper() {
		synchronized (MoRepositoryWrapperFactory.class) {
			if (wrapperInstance == null) {
				wrapperInstance = new MoRepositoryWrapperImpl();
			}
			return wrapperInstance;
		}
	}

	public static void setInstance(MoRepositoryWrapper wrapperInstance) {
		synchronized (MoRepositoryWrapperFactory.class) {
			MoRepositoryWrapperFactory.wrapperInstance = wrapperInstance;
		}
	}

}
