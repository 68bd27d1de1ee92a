package se.elnolia.security.cppsec.esa;

/**
 * Callback handed to the factory; it receives progress text meant for the operator.
 */
public interface EsaMessageHandler {

    /**
     * Report process information that can be presented back to operator.
     * 
     * @param message
     *            provide the progress information
     */
    public void reportProgress(String message);

}
