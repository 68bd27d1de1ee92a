/*
 * Response signal carrying the public SSH RSA key. initReceive decodes a result code and, on
 * success, the key, and the proxy reads both through the getters.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * CryptoserverGetSshRsaKey response signal
 */
public class IpomCryptoserverGetSshRsaKeyRsp extends UnlinkedSignal {
	
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_GET_SSH_RSA_KEY_RSP;

	private long result;
    
	private String sshRsaKey = "";

	public IpomCryptoserverGetSshRsaKeyRsp(){
		super(SIG_NO);
	}
	
	@Override
	protected void initReceive() {
		SignalInputStream in = getSignalInputStream();
		try {

			// The result comes first as an unsigned 32-bit value. Only when it is 0 is the key
			// read as a string; otherwise sshRsaKey keeps "".
			result = in.readU32();
			if (result == 0) {
                
				sshRsaKey = in.readString();

			}

		} catch (IOException e) {
			// A read failure is only logged, and the fields keep the values they held before the
			// exception.
			MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to recieve signal!", e);
		}
	}

	public long getResult() {
		return result;
	}
	
	
	public String getSshRsaKey() {
		return sshRsaKey;
	}
	
	@Override
	protected void initSend() {
	}

}
