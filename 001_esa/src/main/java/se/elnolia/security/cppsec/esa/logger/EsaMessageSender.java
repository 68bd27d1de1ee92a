package se.elnolia.security.cppsec.esa.logger;

import se.elnolia.security.cppsec.esa.EsaMessageHandler;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * <p>
 * EsaMessageSender is a class that holds a reference to a MessageHandler.
 * The {@link EsaMessageHandler} is set using the method {@link #setMessageHandler(EsaMessageHandler)}.
 * </p>
 * <p>
 * When a message is sent to the {@link #sendMessage(String)} method, the message is sent to the
 * handler, to let the human user know what is really going on.
 * It's also sent to the log, by using the {@link EsaReportLogger#logMessage(String)} method. 
 * </p>
 */
public class EsaMessageSender {
	private static EsaMessageHandler listener = null;

	private static final MessageLogWrapper logger = 
		MessageLogWrapperFactory.getLogger(EsaMessageHandler.class);

	/**
	* Empty default constructor.
	*/
	public EsaMessageSender() {}

	/**
	 * Sets the listener 
	 * @param listener the listener
	 */
	public EsaMessageSender(EsaMessageHandler listener) {
		// The listener field is static, so this constructor replaces the handler for every
		// EsaMessageSender, not just this instance.
		EsaMessageSender.listener = listener;
	}

	/**
	 * Adds a message to be handled via the {@link EsaMessageHandler}. Note that the message won't be sent if no message handler is set. 
	 * @param msg The message to be sent
	 */
	public synchronized void sendMessage(String msg) {
		// With no handler set, the message is dropped entirely: it is neither traced nor written
		// to the report log.
		EsaMessageHandler current = listener;
		if (current != null) {
			current.reportProgress(msg);
			logger.trace(1, msg);
			EsaReportLogger.getInstance().logMessage("Sent to message handler: " + msg);
		}
	}

	/** 
	* Sets the reference to the MessageHandler to use. Set it to null to remove the message handler again.
	*/
	public static void setMessageHandler(EsaMessageHandler esaMessageHandler) {		
		// Both adding and removing a handler are recorded in the report log before the new value
		// takes effect.
		synchronized (EsaMessageSender.class) {
			if (esaMessageHandler == null) {
				EsaReportLogger.getInstance().logMessage("Removed message handler.");
			} else {
				EsaReportLogger.getInstance().logMessage("Added message handler: " + esaMessageHandler.getClass().getName());
			}
			listener = esaMessageHandler;
		}
	}
}
