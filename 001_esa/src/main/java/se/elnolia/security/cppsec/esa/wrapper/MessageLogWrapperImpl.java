/*
 * Forwards every logging call unchanged to the static MessageLog methods, adding the class given
 * at construction as the source, so each caller's output is tagged with its own class.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;

import se.elnolia.cello.support.debug.MessageLog;

public class MessageLogWrapperImpl implements MessageLogWrapper {

	/**
	 * Set once by the constructor. Because the constructor is protected, instances come from
	 * MessageLogWrapperFactory, from other code in this package, or from subclasses.
	 */
	private final Class myClass;

	protected MessageLogWrapperImpl(Class myClass) {

		this.myClass = myClass;
	}

	@Override
	public void info(String action) {

		MessageLog.info(myClass, action);
	}
	
	@Override
	public void trace(int traceLevel, String action) {

		MessageLog.trace(traceLevel, myClass, action);
	}

	@Override
	public void traceEnter(String action) {

		MessageLog.traceEnter(myClass, action);
	}

	@Override
	public void traceError(String action, Throwable exception) {

		MessageLog.traceError(myClass, action, exception);
	}

	@Override
	public void traceError(String action) {

		MessageLog.traceError(myClass, action);
	}

	@Override
	public void traceParam(String action) {

		MessageLog.traceParam(myClass, action);
	}

	/**
	 * The interface names this first parameter signalName; it reaches MessageLog as the action
	 * text.
	 */
	@Override
	public void traceRecSig(String action, InSignal signal) {

		MessageLog.traceRecSig(myClass, action, signal);
	}

	@Override
	public void traceReturn(String action) {

		MessageLog.traceReturn(myClass, action);
	}

	@Override
	public void traceSendSig(String action, OutSignal signal, OseProcess oseProcess) {
		MessageLog.traceSendSig(myClass, action, signal, oseProcess);
	}

	@Override
	public void traceState(String action) {

		MessageLog.traceState(myClass, action);
	}

}
