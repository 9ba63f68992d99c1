/*
 * Parses a date string with a given SimpleDateFormat pattern, returning null instead of throwing
 * when the text does not match.
 */
package jp.co.zennoro.cafesnap.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {
    public static Date parseDate(String pattern, String target) {
        // A new formatter is made for each call, using the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            return format.parse(target);
        } catch (ParseException e) {
            // unparsable input yields null
        }
        return null;
    }
}
