package se.elnolia.security.cppsec.esa.enrollment;

import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;

/**
 * Creates certificate enroller such as IpSec Enroller and Security enroller.
 */
public class CertEnrollerFactory {

    /**
     * When set, both create methods return this same object instead of a new one, shared by every
     * caller. Setting null restores real instances.
     */
    private static CertEnroller certEnrollerStub = null;

    private CertEnrollerFactory() {
    }

    /**
     * Returns a new instance of a certificate enroller implementation for ipsec
     * certificates, or the stub if one has been set.
     * 
     * @param messageSender
     *            The interface to the report logging handler.
     * @return A new instance of CertEnrollerImpl.
     */
    public static CertEnroller createIpSecCertEnroller(final EsaMessageSender messageSender) {
        // Synchronized with setStub so a newly set stub is seen here. A stub is returned whatever
        // messageSender is passed.
        synchronized (CertEnrollerFactory.class) {
            if (certEnrollerStub == null) {
                return new IpSecCertEnrollerImpl(messageSender);
            } else {
                return certEnrollerStub;
            }
        }
    }

    /**
     * Returns a new instance of a certificate enroller implementation for
     * security certificates, or the stub if one has been set.
     * 
     * @param messageSender
     *            The interface to the report logging handler.
     * @return A new instance of CertEnrollerImpl.
     */
    public static CertEnroller createSecCertEnroller(final EsaMessageSender messageSender) {
        synchronized (CertEnrollerFactory.class) {
            if (certEnrollerStub == null) {
                return new SecCertEnrollerImpl(messageSender);
            } else {
                return certEnrollerStub;
            }
        }
    }

    /**
     * Sets a stub CertEnroller to be returned from a subsequent call to
     * <tt>create*CertEnroller</tt>.
     * <p>
     * <b>This should only be used for tests!</b>
     * 
     * @param stub
     *            the stub instance to use, which is to be returned from
     *            <tt>create*CertEnroller</tt>.
     */
    public static void setStub(final CertEnroller stub) {
        // Remains in effect for every later create call until it is reset with null.
        synchronized (CertEnrollerFactory.class) {
            certEnrollerStub = stub;
        }
    }
}
