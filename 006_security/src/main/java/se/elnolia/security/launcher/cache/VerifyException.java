/*
 * Checked CacheException subtype signalling that a jar file or entry failed verification,
 * optionally with a cause.
 */
package se.elnolia.security.launcher.cache;

public class VerifyException extends CacheException {
    private static final long serialVersionUID = 228014482052437446L;
    
    public VerifyException(String msg, Throwable pCause) {
        super(msg, pCause);
    }   

    public VerifyException(String msg) {
        super(msg);
    }
}
