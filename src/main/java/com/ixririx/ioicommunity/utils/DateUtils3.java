/*
 * Parses a date string with a caller-supplied pattern in the English locale, returning the current
 * time when parsing fails.
 */
package com.ixririx.ioicommunity.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils3 {
    public static Date parseDate(String stringFormat, String stringDate)
    {
        // This default means failure is indistinguishable from a real date:
        // parseDate("yyyy-MM-dd", "abc") returns the moment of the call.
        Date parsed = new Date();
        try {
            SimpleDateFormat format = new SimpleDateFormat(stringFormat, Locale.ENGLISH);
            parsed = format.parse(stringDate);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return parsed;
    }
}
