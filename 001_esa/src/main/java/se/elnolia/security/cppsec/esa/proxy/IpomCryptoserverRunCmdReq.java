/*
 * Request signal that asks the crypto server shell to run one command. Its body is just the
 * command text; the matching response carries the shell status and result.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * CryptoserverRunCmd request signal
 */
public class IpomCryptoserverRunCmdReq extends UnlinkedSignal {
    
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_RUN_CMD_REQ;
	
    private final String myCommand;
    

    /**
     * 
     * @param command command to run on the Crypto Server shell
     */
    public IpomCryptoserverRunCmdReq(String command){
        super(SIG_NO);
        myCommand = command;

    }
    
    protected void initReceive() {
        // N/A
    }

    protected void initSend() {
        final SignalOutputStream out = getSignalOutputStream();

        try {
        	
        	// The whole payload is the command string, written with writeString and with no
        	// separate length field.
        	out.writeString(myCommand);
        	
        	out.flush();
         
        } catch (IOException e) {
            // The failure is logged, not rethrown, so the caller gets no exception from the send
            // step.
            MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to send signal.", e);
        }
    }
}
