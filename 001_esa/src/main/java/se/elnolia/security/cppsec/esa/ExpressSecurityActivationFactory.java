package se.elnolia.security.cppsec.esa;

/**
 * The class exposes methods for fetching the function class for the ESA component.
 * 
 */
public class ExpressSecurityActivationFactory {

    private ExpressSecurityActivationFactory() { // DUMMY Constructor
        super();
    }

    /**
     * There is one shared instance. The handler passed to the first create call is kept, and later
     * handlers are ignored.
     */
    private static ExpressSecurityActivation instance = null;

    static Class factoryClass;

    public static ExpressSecurityActivation createExpressSecurityActivation(final EsaMessageHandler messageHandler) {
        if (factoryClass == null) {
            // The lock is this class's own Class object, obtained by name.
            factoryClass = loadClass("se.elnolia.security.cppsec.esa.ExpressSecurityActivationFactory");
        }
        // Both create and setInstance lock the same object, so an instance set in one thread is
        // seen by later create calls.
        synchronized (factoryClass) {
            if (instance == null) {
                instance = new ExpressSecurityActivationImpl(messageHandler);
            }
            return instance;
        }
    }

    /**
     * This method may be used to override the default implementation choice of the ESA. The method will hold a monitor to guarantee visibility. All calls to createExpressSecurityActivation from other
     * threads will block on the same monitor.
     * 
     * @param instance
     *            instance that may be any class of the ExpressSecurityActivation interface
     */
    public static void setInstance(final ExpressSecurityActivation instance) {
        if (factoryClass == null) {
            factoryClass = loadClass("se.elnolia.security.cppsec.esa.ExpressSecurityActivationFactory");
        }
        synchronized (factoryClass) {
            // Setting null makes the next create call build a new default implementation.
            ExpressSecurityActivationFactory.instance = instance;
        }
    }

    // ======================================================
    // Utility methods
    // ======================================================
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an unchecked error and keeps the original as
            // its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
