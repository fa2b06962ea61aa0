/*
 * Tells whether a string is a date in a SimpleDateFormat pattern by trying a non-lenient parse and
 * turning a ParseException into false.
 */
package example.diqi;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class JudgeDate
{
	/**
	 * True when date parses with pattern, read strictly (no rolling of 32 into the next month).
	 */
	public static boolean isDate(String date, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try
		{
			format.parse(date);
			return true;
		} catch (ParseException e)
		{
			return false;
		}
	}
}
