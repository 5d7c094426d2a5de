package com.galtaren.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Strict date format
 * SimpleDateFormat("yyyyMMdd").parse() accepts input even if it is longer than the pattern, e.g. yyyyMMddXXXXX
 * If strict is needed to check the length during parse, this format can be used instead. 
 */
public class StrictDateFormatC extends SimpleDateFormat
{  
    public StrictDateFormatC(String pattern) 
    {
        super(pattern);
        // Non-lenient, so out-of-range fields such as month 13 are rejected as well.
        super.setLenient(false);
    }

    @Override
    public Date parse(String text) throws ParseException 
    {
        int patternLength = toPattern().length();
        if (0 == patternLength || text.length() == patternLength)
        {
            return super.parse(text);
        }
        throw new ParseException("Unparseable date (wrong length): \""  + text + '"', patternLength);
    }
}
