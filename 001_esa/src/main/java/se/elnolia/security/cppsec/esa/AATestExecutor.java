/*
 * Runs a fixed diagnostic command through the proxy from EsaProxyFactory and, on any non-zero
 * return code, throws SecurityActivationException with a readable reason. The integer constants
 * name the codes the command can return, and getResultMessage turns each code into text for the
 * exception message.
 */
package se.elnolia.security.cppsec.esa;

import se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

public class AATestExecutor {		
	static final String AATEST = "aatest -u -v -v";
	
	// command return values
	protected static final int AA_DIAG_AAQ_OK = 0;
	protected static final int AA_DIAG_AAQ_FAIL = 1;
	protected static final int AA_DIAG_HTTP_POST_FAIL = 2;
	protected static final int AA_DIAG_HTTP_GET_FAIL = 3;
	protected static final int AA_DIAG_SSL_FAIL = 4;
	protected static final int AA_DIAG_CMD_FAIL = 5;
	protected static final int AA_DIAG_NO_TEST_PERFORMED = 6; // no server addresses

	private static final MessageLogWrapper logger = 
		MessageLogWrapperFactory.getLogger(class$("se.elnolia.security.cppsec.esa.AATestExecutor"));
	
	/**
	 * The context string only appears in the trace entry and does not change the command that is
	 * run.
	 */
	protected static void execute(String context) throws SecurityActivationException {
		logger.traceEnter("execute AATest(" + context + ")");
		int returnCode = EsaProxyFactory.getEsaProxy().runCommand(AATEST);
		// Zero means success. Codes 1 to 6 get a specific reason, so 4 gives the SSL message, and
		// any other value falls to the default text.
		if (returnCode != 0) {
			throw new SecurityActivationException(
					"Failed to execute the aatest command! Result: " + getResultMessage(returnCode));
		}
	}
	
	private static String getResultMessage(int returnCode) {
		String msg = "";
		switch (returnCode) {
		case AA_DIAG_AAQ_OK:
			msg = "AAQ  OK";
			break;
		case AA_DIAG_AAQ_FAIL:
			msg = "AAQ NOT OK";
			break;
		case AA_DIAG_HTTP_POST_FAIL:
			msg = "HTTP 'Post' NOT OK";
			break;
		case AA_DIAG_HTTP_GET_FAIL:
			msg = "HTTP 'Get' NOT OK";
			break;
		case AA_DIAG_SSL_FAIL:
			msg = "SSL context establishment NOT OK";
			break;
		case AA_DIAG_CMD_FAIL:
			msg = "Bad parameters to the AATEST command"; 
			break;
		case AA_DIAG_NO_TEST_PERFORMED:
			msg = "No AA Server addresses";
			break;
		default:
			msg = "Unknown return code from crypto server cmd interface";
			break;		
		}
		return msg;
	}
	
	/**
	 * Looks up a class by name and rethrows ClassNotFoundException as NoClassDefFoundError,
	 * keeping the original as its cause.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
		}
	}
}
