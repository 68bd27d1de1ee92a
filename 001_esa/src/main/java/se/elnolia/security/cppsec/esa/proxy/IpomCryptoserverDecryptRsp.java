/*
 * Response signal for a decrypt request. initReceive decodes the result code and, on success, the
 * plaintext, which the proxy reads through getResult and getData.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

public class IpomCryptoserverDecryptRsp extends UnlinkedSignal {
	
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_DECRYPT_RSP;

	private long result;
    
	private long dataLen = 0;
	
	/**
	 * Starts empty, so getData returns a zero-length array when the result is nonzero.
	 */
	private byte[] decryptedData = "".getBytes();
	
	public IpomCryptoserverDecryptRsp(){
		super(SIG_NO);
	}
	
	@Override
	protected void initReceive() {
		SignalInputStream in = getSignalInputStream();
		try {

			// Reply layout is an unsigned 32-bit result, then, only when it is 0, a 32-bit length
			// followed by exactly that many decrypted bytes.
			result = in.readU32();
			if (result == 0) {

				dataLen = in.readU32();
				decryptedData = new byte[(int) dataLen];

				in.readFully(decryptedData);
			}

		} catch (IOException e) {
			MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to recieve signal!", e);
			// -1 lies outside the U32 range, so it cannot be mistaken for a result sent in a reply.
			result = -1;
		}
	}

	public long getResult() {
		return result;
	}
	
	
	public byte[] getData() {
		// Returns a copy, so callers cannot change the stored plaintext.
		return decryptedData.clone();
	}
	
	@Override
	protected void initSend() {
	}

}
