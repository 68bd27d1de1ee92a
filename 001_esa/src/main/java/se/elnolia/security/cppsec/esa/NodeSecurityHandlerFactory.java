package se.elnolia.security.cppsec.esa;

import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;

/**
 * <p>
 * This class provides access the {@link NodeSecurityHandler} class through the method getNodeSecurityHandler.
 * </p> <p>
 * It is possible to set a stub NodeSecurityHandler with the method setStub. Calling this method once will make
 * all subsequent calls to getNodeSecurityHandler return the stub NodeSecurityHandler.
 * </p>
 *
 *
 */
public class NodeSecurityHandlerFactory {

	private NodeSecurityHandlerFactory() {
		// Not used	
	}

	private static NodeSecurityHandler nodeSecurityHandlerStub = null;

	static Class factoryClass;

	/**
	 * Returns a reference to the running NodeSecurityHandler for this node.
	 *
	 * @return
	 * reference to the running NodeSecurityHandler for this node
	 * @param messageSender
	 */ 
	public static NodeSecurityHandler getNodeSecurityHandler(EsaMessageSender messageSender) {
		// The lock object is looked up lazily; Class.forName on this class's own name yields the
		// same Class object as NodeSecurityHandlerFactory.class, so both methods lock on one
		// monitor.
		if (factoryClass == null) {
			factoryClass = classForName("se.elnolia.security.cppsec.esa.NodeSecurityHandlerFactory");
		}

		synchronized (factoryClass) { // Allows thread safe stub handling
			// Without a stub, every call builds a new NodeSecurityHandlerImpl. With a stub set,
			// messageSender is ignored.
			if (null == nodeSecurityHandlerStub) {
				return new NodeSecurityHandlerImpl(messageSender);
			}
			return nodeSecurityHandlerStub;
		}
	}

	/**
	 * Sets the stub to be used as NodeSecurityHandler, for unit testing.
	 *
	 * This method must be used carefully because, once the stub is set, calls to method
	 * getNodeSecurityHandler will always return the stub. 
	 *
	 * @param stub
	 * the stub to be used as NodeSecurityHandler
	 */ 
	public static void setStub(NodeSecurityHandler stub) {
		if (factoryClass == null) {
			factoryClass = classForName("se.elnolia.security.cppsec.esa.NodeSecurityHandlerFactory");
		}

		synchronized (factoryClass) { // Allows thread safe stub handling
			// Passing null clears the stub, so later calls build real handlers again.
			nodeSecurityHandlerStub = stub;
		}
	}


    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError, with the original exception as
     * its cause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
