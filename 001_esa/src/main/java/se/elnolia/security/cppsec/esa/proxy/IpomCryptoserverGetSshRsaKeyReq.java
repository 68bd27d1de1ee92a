/*
 * Request signal asking the crypto server for its public SSH RSA key. The signal number alone
 * identifies the request, and it carries no payload.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * CryptoserverGetSshRsaKey request signal
 */
public class IpomCryptoserverGetSshRsaKeyReq extends UnlinkedSignal {
    
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_GET_SSH_RSA_KEY_REQ;
	

    public IpomCryptoserverGetSshRsaKeyReq(){
        super(SIG_NO);
     
    }
    
    protected void initReceive() {
        // N/A
    }

    protected void initSend() {
        final SignalOutputStream out = getSignalOutputStream();

        try {
        			
            // No fields are written, so only the flush is needed to finish the empty body. An
            // IOException is logged rather than thrown.
            out.flush();
        } catch (IOException e) {
            MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to send signal.", e);
        }
    }
}
