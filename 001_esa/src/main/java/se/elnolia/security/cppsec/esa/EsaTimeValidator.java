package se.elnolia.security.cppsec.esa;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;

/**
 * Provides methods for comparing a certificate validity time, that is provided in text format. There might be a need to make sure that a certificate is currenlty valid.
 * 
 */
public class EsaTimeValidator {

    private static final int EXPECTED_TIME_FORMAT_LENGTH = 14;

    // Specified in milliseconds
    private static final int GRACE_PERIOD = 60 * 60 * 1000;

    private EsaTimeValidator() { // DUMMY Constructor
        super();
    }

    /**
     * Validates whether current time is within provided period or not.
     * 
     * @param notBefore
     *            provide the start date
     * @param notAfter
     *            provide the end date as expected time format: 'yyyyMMddHHmmss'.
     * @return return true if current date is within the time span of provided dates else false.
     * @throws SecurityActivationInputException
     */
    public static boolean checkValidTime(final String notBefore, final String notAfter) throws SecurityActivationInputException {
        final Date date = new Date();
        return checkTime(notBefore, notAfter, date);
    }

    // ======================================================
    // Helper Methods
    // ======================================================
    protected static boolean checkTime(final String notBefore, final String notAfter, final Date date) throws SecurityActivationInputException {
        boolean result = true;
        // Inside the grace period the strings are not parsed at all, so even malformed input
        // returns true.
        if (isWithinGracePeriod(date)) {
            EsaReportLogger.getInstance().logMessage("Current date is within grace period. Ignoring time check.");
        } else {
            // The formatter is created per call because SimpleDateFormat is not thread-safe.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            final Date d1 = formatter.parse(notBefore, new ParsePosition(0));
            final Date d2 = formatter.parse(notAfter, new ParsePosition(0));

            // Parsing with a ParsePosition accepts a valid prefix. The length check of 14 rejects
            // input that has extra or missing characters, such as "20100101120000Z".
            if ((d1 == null) || (d2 == null) || (notBefore.length() != EXPECTED_TIME_FORMAT_LENGTH) || (notAfter.length() != EXPECTED_TIME_FORMAT_LENGTH)) {
                throw new SecurityActivationInputException(EsaFaultMessage.TIME_INCORRECT_FORMAT);
            }

            // Both bounds are exclusive: a date equal to notBefore or notAfter yields false.
            if (date.after(d1) && date.before(d2)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private static boolean isWithinGracePeriod(final Date date) {
        // True when the clock reads no later than one hour after the Java epoch, which is typical
        // of a clock that has not been set.
        return date.getTime() <= GRACE_PERIOD;
    }
}
