package se.elnolia.cello.support.debug;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;

/**
 * Stand-in for the node's trace and error log. Info and error lines always go to standard output;
 * the other trace kinds only when the system property se.elnolia.cello.trace is "true", as trace
 * groups are switched on on the node.
 */
public class MessageLog {

	private MessageLog() {
	}

	private static void print(boolean always, Class clazz, String kind, String text) {
		if (always || Boolean.getBoolean("se.elnolia.cello.trace")) {
			System.out.println("[" + kind + "] " + clazz.getName() + ": " + text);
		}
	}

	public static void info(Class clazz, String text) {
		print(true, clazz, "INFO", text);
	}

	public static void traceError(Class clazz, String text) {
		print(true, clazz, "ERROR", text);
	}

	public static void traceError(Class clazz, String text, Throwable exception) {
		print(true, clazz, "ERROR", text + ": " + exception);
	}

	public static void trace(int level, Class clazz, String text) {
		print(false, clazz, "TRACE" + level, text);
	}

	public static void traceEnter(Class clazz, String text) {
		print(false, clazz, "ENTER", text);
	}

	public static void traceReturn(Class clazz, String text) {
		print(false, clazz, "RETURN", text);
	}

	public static void traceParam(Class clazz, String text) {
		print(false, clazz, "PARAM", text);
	}

	public static void traceState(Class clazz, String text) {
		print(false, clazz, "STATE", text);
	}

	public static void traceSendSig(Class clazz, String text, OutSignal signal, OseProcess process) {
		print(false, clazz, "SEND_SIG", text + " " + signal + " to " + process);
	}

	public static void traceRecSig(Class clazz, String text, InSignal signal) {
		print(false, clazz, "REC_SIG", text + " " + signal);
	}
}
