package enea.ose.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;

/**
 * Stand-in for the OSE platform's signal base class. A signal is a number and a byte buffer: a
 * subclass writes its body in initSend through getSignalOutputStream, and reads a received body in
 * initReceive through getSignalInputStream.
 */
public abstract class UnlinkedSignal implements InSignal, OutSignal {

	private final int sigNo;
	private ByteArrayOutputStream sendBuffer;
	private byte[] received = new byte[0];

	protected UnlinkedSignal(int sigNo) {
		this.sigNo = sigNo;
	}

	public int getSigNo() {
		return sigNo;
	}

	protected abstract void initSend();

	protected abstract void initReceive();

	protected SignalOutputStream getSignalOutputStream() {
		return new SignalOutputStream(sendBuffer);
	}

	protected SignalInputStream getSignalInputStream() {
		return new SignalInputStream(new ByteArrayInputStream(received));
	}

	/** Lets the signal write itself and returns its body as sent. */
	public final byte[] pack() {
		sendBuffer = new ByteArrayOutputStream();
		initSend();
		return sendBuffer.toByteArray();
	}

	/** Gives the signal a received body and lets it read it. */
	public final void unpack(byte[] body) {
		received = body.clone();
		initReceive();
	}

	public String toString() {
		return getClass().getName() + "(sigNo=" + sigNo + ")";
	}
}
