package se.elnolia.security.cppsec.esa.model.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * Timestamps here are 14-digit UTC strings in the form yyyyMMddHHmmss, for example 20100315143000.
 */
public class EsaDateHelper {

    /**
    * Get current date and time in UTC in the format yyyyMMddHHmmss
    *
    * @return a string representing the <code>Date</code>.
    */

    private static String getCurrentDate() {
        // Formatting in UTC keeps the current time comparable with input that is also given in
        // UTC.
        SimpleTimeZone UTC = new SimpleTimeZone(0, "UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(UTC);
        return sdf.format(new Date());
    }

    /**
    * Check whether the current date and time is later than the entered date
    * and time
    *
    * @param input
    *            The date and time to check in the format yyyyMMddHHmmss
    *
    * @return true if the entered date and time is earlier than the current
    *              date/time otherwise false
    *
    */
    public static boolean isLaterThanNow(final String input) {
        // Plain string comparison works as a time comparison only because both sides are
        // fixed-width digit strings with the most significant field first. Equal strings give
        // false, and a null input throws NullPointerException.
        return input.compareTo(getCurrentDate()) < 0;
    }

    /**
    * Check whether the entered date and time is in correct format.
    * Format: YYYYMMDDHHMMSS
    *
    * @param input
    *            The date and time to check
    *
    * @return a true if format is correct otherwise false
    *
    */
    public static boolean checkDateAndTime(final String input) {
        SimpleTimeZone UTC = new SimpleTimeZone(0, "UTC");
        GregorianCalendar calendar = new GregorianCalendar(UTC);

        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        boolean retvalue = true;

        // A null input throws NullPointerException here. Any length other than 14 is rejected.
        if(input.length() == 1) {
            retvalue = false;
        } else if(input.length() != 14) {
            retvalue = false;
        } else {

            /* check that the time is digits */
            for (int i = 0; i < input.length(); i++) {
                char t = input.charAt(i);
                // Characters 48 to 57 are the ASCII digits '0' to '9'. Anything else, including a
                // sign, rejects the input at once.
                if (((t < 48) || (t > 57))) {
                    return false;
                }
            }

            // Cannot throw NumberFormatException, since every character was checked to be a digit.
            year = Integer.parseInt(input.substring(0, 4));
            month = Integer.parseInt(input.substring(4, 6));
            day = Integer.parseInt(input.substring(6, 8));
            hour = Integer.parseInt(input.substring(8, 10));
            minute = Integer.parseInt(input.substring(10, 12));
            second = Integer.parseInt(input.substring(12, 14));

            // Years before 2009 are rejected.
            if (year < 2009) {
                retvalue = false;
            } else if ((month < 1) || (month > 12)) {
                retvalue = false;
            } else if ((day > 31) || (day < 1)) {
                retvalue = false;
            } else if (((month == 4) || (month == 6) || (month == 9)
                    || (month == 11))
                    && (day > 30)) {
                retvalue = false;
            } else {
                // February allows day 29 only in a Gregorian leap year, so 20120229000000 passes
                // and 20130229000000 fails.
                if (month == 2) {
                    if (calendar.isLeapYear(year)) {
                        if (day > 29) {
                            retvalue = false;
                        }
                    } else {
                        if (day > 28) {
                            retvalue = false;
                        }
                    }
                }

                // The digit check rules out negative fields, so only upper bounds are tested;
                // 23:59:59 is the latest accepted time.
                if (hour > 23) {
                    retvalue = false;
                }

                if (minute > 59) {
                    retvalue = false;
                }

                if (second > 59) {
                    retvalue = false;

                }
            }
        }

        return retvalue;
    }
}
