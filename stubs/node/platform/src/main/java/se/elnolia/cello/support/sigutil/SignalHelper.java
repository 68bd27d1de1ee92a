package se.elnolia.cello.support.sigutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import enea.ose.io.SignalInputStream;
import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.UnlinkedSignal;
import se.elnolia.cello.support.debug.MessageLog;

/**
 * Stand-in for the node's signal helper. sendAndReceive writes the request through its initSend,
 * hands the bytes to the (in-process) receiving process, and reads the answer into a new instance of
 * the expected response class through its initReceive. The process answers in the caller's thread,
 * so the timeout is not waited on.
 */
public class SignalHelper {

	private SignalHelper() {
	}

	/**
	 * @return the response, or null when the process sent none or sent another signal than expected
	 */
	public static InSignal sendAndReceive(OseProcess process, UnlinkedSignal request, Class responseClass, int timeoutMillis) {
		try {
			MessageLog.traceSendSig(SignalHelper.class, "sendAndReceive", request, process);
			UnlinkedSignal answer = process.receive(request.getSigNo(),
					new SignalInputStream(new ByteArrayInputStream(request.pack())));
			if (answer == null) {
				return null;
			}
			UnlinkedSignal response = (UnlinkedSignal) responseClass.newInstance();
			if (response.getSigNo() != answer.getSigNo()) {
				MessageLog.traceError(SignalHelper.class, "Unexpected signal " + answer.getSigNo() + " from " + process);
				return null;
			}
			response.unpack(answer.pack());
			MessageLog.traceRecSig(SignalHelper.class, "sendAndReceive", response);
			return response;
		} catch (IOException e) {
			MessageLog.traceError(SignalHelper.class, "Signal to " + process + " failed", e);
			return null;
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(responseClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(responseClass.getName(), e);
		}
	}
}
