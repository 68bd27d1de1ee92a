package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * CryptoserverCalculateHmac request signal
 */
public class IpomCryptoserverCalculateHmacReq extends UnlinkedSignal {
    
	/**
	 * Request layout: S32 key length, a zero-padded 64-byte key field, S32 text length, then the
	 * text string.
	 */
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_CALCULATE_HMAC_REQ;
	
    private final byte[] myPassword;
    
    private final String myData;
    

    /**
     * 
     * @param passwordHash hash of the password used as HMAC key
     * @param data text to calculate the HMAC of
     */
    public IpomCryptoserverCalculateHmacReq(byte [] passwordHash,String data){
        super(SIG_NO);
        myData = data;
        // Copied so later changes to the caller's array do not alter what is sent.
        myPassword = passwordHash.clone();
    }
    
    protected void initReceive() {
        // N/A
    }

    protected void initSend() {
        final SignalOutputStream out = getSignalOutputStream();

        try {
        	byte [] buff = new byte[64];
        	
        	// The key fills the start of the 64-byte field and the rest stays zero. A 20-byte key
        	// is followed by 44 zero bytes.
        	System.arraycopy(myPassword, 0, buff, 0, myPassword.length);

        	out.writeS32(myPassword.length); // Length of password
        	out.write(buff); //Up to 64 bytes for password
        	// This is the String's char count, written ahead of the string itself.
        	out.writeS32(myData.length());
        	out.writeString(myData);
            out.flush();
        } catch (IOException e) {
            // A write failure is only logged, not rethrown.
            MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to send signal.", e);
        }
    }
}
