package se.elnolia.security.cppsec.esa.logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * Class for handling the Esa Log file.
 * This works in a similar way as the EsaMessageHandler, but instead of sending messages to UI, it just lists it in the log.
 * The file being written is the ESA result file path given by the ESA constants.
 */
public class EsaReportLogger {
	/**
	 * Created lazily in getInstance under the class lock, so only one instance ever exists.
	 */
	private static EsaReportLogger instance = null;
	private final String NEW_LINE = System.getProperty("line.separator");
	private final MessageLogWrapper logger = MessageLogWrapperFactory.getLogger(EsaReportLogger.class);
	/**
	 * SimpleDateFormat is not thread-safe; the logMessage methods use it only while holding the
	 * instance lock.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.ENGLISH);
	/**
	 * When true, the file is closed after every entry, so each entry reaches disk and the next
	 * call reopens it in append mode.
	 */
	private boolean safeLogging = false;
	private EsaReportLogger() {
	}

	/**
	* This function returns an instance of the class
	* @return instance
	*/
	public static EsaReportLogger getInstance() {
		synchronized (EsaReportLogger.class) {
			if(instance == null) {
				instance = new EsaReportLogger();
			}
			return instance;
		}
	}

	/**
	* Write a single entry into the esalog file
	* No risk of Concurrency problem, because getOutputStream is concurrency protected.
	* @param message
	*/
	synchronized public void logMessage(String message) {
		logger.trace(2, "logMessage(message) - " + message);

		try {
			synchronized (EsaReportLogger.class) {
				getOutputStream();
				outputStreamWriter.write(getTimeStamp() + ": " + message + NEW_LINE);
				if(safeLogging) {
					closeLog();
				}
			}
		} catch (Exception e) {
			logger.traceError("Could not write to log file due to exception: " + e.getClass().getName() + ", message: " + e.getMessage());
		}
	}

	/**
	* Write a single entry from an exception, to the esalog file.
	* No risk of Concurrency problem, because getOutputStream is concurrency protected.
	* @param message
	* @param e
	*/
	synchronized public void logMessage(String message, Exception e) {
		logger.traceError(message, e);

		try {
			synchronized (EsaReportLogger.class) {
				getOutputStream();
				outputStreamWriter.write(getTimeStamp() + ": " + message + NEW_LINE);
				// The PrintWriter is left open on purpose, because closing it would also close
				// outputStreamWriter.
				e.printStackTrace(new PrintWriter(outputStreamWriter));
				if(safeLogging) {
					closeLog();
				}
			}
		} catch (Exception e1) {
			logger.traceError("Could not write to log file due to exception: " + e1.getClass().getName() + ", message: " + e1.getMessage());
		}
	}

	// initialized to null and created on first use, when there is something to log.
	private static OutputStreamWriter outputStreamWriter = null;

	/**
	* This function creates an OutputStream if the value is null.
	* If the file exists, it will be appended.
	* @throws FileNotFoundException
	* @throws UnsupportedEncodingException 
	*/
	private void getOutputStream() throws FileNotFoundException, UnsupportedEncodingException {
		// The writer is static, so the class lock is needed here; the instance lock alone would
		// not cover it.
		synchronized (EsaReportLogger.class) {
			if ( outputStreamWriter == null ) {
				File outputFile = new File(EsaConstantsFactory.getEsaConstants().getEsaResultFilePath());
				// Append mode keeps earlier entries when the file is reopened after closeLog or in
				// a later run.
				BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile, true));
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF8");
			}
		}
	}

	/**
	* This function creates a String containing the date + time when it is run.
	* @return timestamp
	*/
	protected String getTimeStamp() {
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	* Closes the default report file. 
	* No risk of Concurrency problem, because getOutputStream is concurrency protected.
	*/
	public void closeLog() {
		synchronized (EsaReportLogger.class) {
			if ( outputStreamWriter != null ) {
				try {
					outputStreamWriter.close();
					// The writer is cleared only after a successful close. If close throws, the
					// old writer is kept and reused.
					outputStreamWriter = null;
				} catch (IOException e) {
					logger.traceError("Unable to close outputstream for esa report" , e);
				}
			}
		}
	}
	public void setSafeLogging(boolean value) {
		synchronized (EsaReportLogger.class) {
			this.safeLogging = value;
		}
	}
}
