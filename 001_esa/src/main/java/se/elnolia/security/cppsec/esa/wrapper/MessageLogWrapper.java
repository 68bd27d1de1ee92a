/*
 * Defines the logging calls used across the security activation code. These cover plain trace
 * levels, errors with or without a Throwable, enter, return, state and parameter markers, and OSE
 * signal send and receive events, so MessageLogWrapperFactory can pick the backend.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;

public interface MessageLogWrapper {

	public void trace(int traceLevel, String action);
	
	public void traceError(String action, Throwable exception);
	
	public void traceError(String action);
	
	public void info(String action);
	
	public void traceEnter(String action);
	
	public void traceReturn(String action);

	public void traceState(String action);

	public void traceParam(String action);

	
	public void traceSendSig(String signalName, OutSignal signal, OseProcess oseProcess);

	public void traceRecSig(String signalName, InSignal signal);
}
