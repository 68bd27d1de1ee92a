package se.elnolia.security.cppsec.esa.proxy;

/**
 * Hands out one shared EsaProxy, which is created lazily on the first request.
 */
public class EsaProxyFactory {

	private static EsaProxy instance = null;

	/**
	 * Gains access to this library functionality.
	 * 
	 * @return A proxy for this library.
	 */
	public static EsaProxy getEsaProxy() {
		// Locks on the EsaProxyFactory class object, so concurrent first calls create only one
		// EsaProxyImpl.
		synchronized (esaProxyFactoryClass == null ? (EsaProxyFactory.esaProxyFactoryClass = classForName("se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory")) : esaProxyFactoryClass) {
			if (instance == null) {
				instance = new EsaProxyImpl();
			}
			return instance;
		}
	}

	/**
	 * Allows caller to set an instance of EsaProxy that has custom
	 * behaviour, to override the behaviour get from getEsaProxy(). By setting
	 * the instance to null, the default behaviour should be re-established.
	 * 
	 * @param esaProxyInstance
	 *            the esa proxy instance
	 */
	public static void setEsaProxyInstance(EsaProxy esaProxyInstance) {
		// Assigned without the lock. Passing null makes the next getEsaProxy call build a fresh
		// EsaProxyImpl.
		EsaProxyFactory.instance = esaProxyInstance;
	}

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			// Rethrows the checked ClassNotFoundException as an error, keeping it as the cause.
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}

	private EsaProxyFactory() {
		super();
	}

	static Class esaProxyFactoryClass;
}
