package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * Request layout: 64-byte salt, 64-byte password, S32 iteration count, 32-byte prf, 32-byte encs,
 * then the ciphertext bytes and a terminating zero byte.
 */
public class IpomCryptoserverDecryptReq extends UnlinkedSignal {

    
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_DECRYPT_REQ;
	
	private final String myEncryptedData;
    
	private final String myPassword;
    
    private final int myIterationCount;
    
    private final String mySalt;
    
    private final String myPrf;
    
    private final String myEncs;
    /**
     * 
     * @param theEncryptedData encrypted data
     * @param rootPassword password used to encrypt the data
     * @param iterationCount number of iterations
     * @param salt salt used to encrypt the data
     * @param prf pseudorandom function
     * @param theEncs encryption scheme
     */
    public IpomCryptoserverDecryptReq(String theEncryptedData, String rootPassword, int iterationCount, String salt, String prf, String theEncs){
        super(SIG_NO);
        myEncryptedData = theEncryptedData;
        myPassword = rootPassword;
        myIterationCount = iterationCount;
        mySalt = salt;
        myPrf = prf;
        myEncs = theEncs;
    }
    
    protected void initReceive() {
        // N/A
    }

    protected void initSend() {
        final SignalOutputStream out = getSignalOutputStream();

        try {
        	// The fixed fields are zero-padded. An 8-byte salt, for example, is followed by 56
        	// zero bytes in its field.
        	byte [] buff1 = new byte[64];
			byte [] buff2 = new byte[64];
			byte [] buff3 = new byte[32];
			byte [] buff4 = new byte[32];
        
			 // getBytes uses the platform default charset, so the field holds encoded bytes, not
			 // characters.
			 System.arraycopy(mySalt.getBytes(), 0, buff1, 0, mySalt.getBytes().length);
			 System.arraycopy(myPassword.getBytes(), 0, buff2, 0, myPassword.getBytes().length);
			 System.arraycopy(myPrf.getBytes(), 0, buff3, 0, myPrf.getBytes().length);
			 System.arraycopy(myEncs.getBytes(), 0, buff4, 0, myEncs.getBytes().length);
	
			 out.write(buff1); //Up to 64 characters for salt
			 out.write(buff2); //Up to 64 characters for password
        	out.writeS32(myIterationCount);
        	out.write(buff3); //Up to 32 characters for prf
        	out.write(buff4); //Up to 32 characters for encs
        	// Unlike the other fields, the ciphertext has no length prefix. The zero byte written
        	// next marks where it ends.
        	out.write(myEncryptedData.getBytes());
        	out.writeS8((byte)0);
        				
            out.flush();
        } catch (IOException e) {
            // A write failure is only logged, not rethrown.
            MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to send signal.", e);
        }
    }
}
