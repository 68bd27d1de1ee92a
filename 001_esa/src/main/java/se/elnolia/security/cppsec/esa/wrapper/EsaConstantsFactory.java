/*
 * Holds one shared EsaConstants, created lazily as an EsaConstantsImpl on the first request under
 * the class lock. setInstance replaces it, and setting null makes the next request build a fresh
 * default.
 */
package se.elnolia.security.cppsec.esa.wrapper;

public class EsaConstantsFactory {

	private static EsaConstants instance = null;

	
	private EsaConstantsFactory() {
	}

	public static EsaConstants getEsaConstants() {
		synchronized (EsaConstantsFactory.class) {
			if (instance == null) {
				instance = new EsaConstantsImpl();
			}
			return instance;
		}
	}

	public static void setInstance(EsaConstants wrapperInstance) {
		synchronized (EsaConstantsFactory.class) {
			instance = wrapperInstance;
		}
	}
}
