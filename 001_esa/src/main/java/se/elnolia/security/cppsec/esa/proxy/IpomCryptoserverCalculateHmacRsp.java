/*
 * Response signal for an HMAC request. initReceive decodes the reply, and the proxy reads it
 * through getResult and getData.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.io.SignalInputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * CryptoserverCalculateHmac response signal
 */
public class IpomCryptoserverCalculateHmacRsp extends UnlinkedSignal {
	
	private static final int SIG_NO = CryptoserverSigNo.CRYPTOSERVER_CALCULATE_HMAC_RSP;

	private long result;
    
	private long hmacLen = 0;
	
	private byte[] hmac = "".getBytes();

	public IpomCryptoserverCalculateHmacRsp(){
		super(SIG_NO);
	}
	
	@Override
	protected void initReceive() {
		SignalInputStream in = getSignalInputStream();
		try {

			// Reply layout is an unsigned 32-bit result, then, only when it is 0, a 32-bit length
			// and that many HMAC bytes. For a nonzero result, hmac stays the empty array it was
			// initialised to.
			result = in.readU32();
			if (result == 0) {

				hmacLen = in.readU32();
				hmac = new byte[(int) hmacLen];

				in.readFully(hmac);
			}

		} catch (IOException e) {
			MessageLogWrapperFactory.getLogger(this.getClass()).traceError("Failed to recieve signal!", e);
			// -1 lies outside the U32 range, so it can never be read as a success result.
			result = -1;
		}
	}

	public long getResult() {
		return result;
	}
	
	
	public byte[] getData() {
		// Returns a copy, so callers cannot change the stored bytes.
		return hmac.clone();
	}
	
	@Override
	protected void initSend() {
	}

}
