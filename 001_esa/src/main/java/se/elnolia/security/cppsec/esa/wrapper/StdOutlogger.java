/*
 * Formats each logging call as the class name, a level tag and the text, then hands it to
 * printMessage. printMessage prints to standard output only when the
 * se.elnolia.security.cppsec.esa.log system property equals stdout, ignoring case.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;

public class StdOutlogger implements MessageLogWrapper {

	private final Class myClass;

	protected StdOutlogger(Class myClass) {
		
		this.myClass = myClass;		
	}
	
	
	public void info(String action) {
		printMessage(myClass.getName() + " INFO: " + action);
	}

	public void trace(int traceLevel, String action) {
		printMessage(myClass.getName() + " TRACE" + traceLevel + ": " + action);
	}

	public void traceEnter(String action) {
		printMessage(myClass.getName() + " ENTER: " + action);
	}

	public void traceError(String action, Throwable exception) {
		// exception.toString() is called directly, so a null exception throws NullPointerException
		// here.
		printMessage(myClass.getName() + " ERROR: " + action + exception.toString());
	}

	public void traceError(String action) {
		printMessage(myClass.getName() + " ERROR: " + action);
	}

	public void traceParam(String action) {
		printMessage(myClass.getName() + " PARAM: " + action);

	}

	public void traceRecSig(String action, InSignal signal) {
		printMessage(myClass.getName() + " RECSIG: " + action + " signal: " + signal);

	}

	public void traceReturn(String action) {
		printMessage(myClass.getName() + " RETURN: " + action);

	}

	public void traceSendSig(String action, OutSignal signal, OseProcess oseProcess) {
		printMessage(myClass.getName() + " SENDSIG: " + action + " signal: " + signal + " oseProcess: " + oseProcess);

	}

	public void traceState(String action) {
		printMessage(myClass.getName() + " STATE: " + action);
	}
	
	private void printMessage(String message) {

    	// The property is read on every call, so changing it at run time takes effect at once.
    	// When it is unset it defaults to false, and nothing is printed.
    	String EsaTraceOption = System.getProperty("se.elnolia.security.cppsec.esa.log","false");
    	if(EsaTraceOption.equalsIgnoreCase("stdout")) 
    	System.out.println(message);
	}

}
