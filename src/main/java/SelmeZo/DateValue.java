package SelmeZo;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A date and time read from statement or result text, written out with a SimpleDateFormat pattern.
 */
public class DateValue
{
	private final LocalDateTime value;
	
	private DateValue(final LocalDateTime value)
	 { this.value = value; }
	
	/**
	 * Reads "2024-01-31", "2024-01-31T10:00:00" and the toString() forms of java.sql.Date and
	 * java.sql.Timestamp ("2024-01-31 10:00:00.0"). The two flags change nothing; they are part of
	 * the callers' signature.
	 */
	public static DateValue parse(final String text, final boolean flag1, final boolean flag2) throws XeroException
	{
		try
		{
			final String t = text.trim().replace(' ', 'T');
			return new DateValue((t.indexOf('T') < 0) ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t));
		}
		catch (RuntimeException e)
		{
			throw new XeroException("DateValue", "'" + text + "' is not a date.", e);
		}
	}
	
	public String format(final String pattern)
	 { return new SimpleDateFormat(pattern).format(toDate()); }
	
	/**
	 * The date in the default time zone, as SimpleDateFormat and java.sql expect it.
	 */
	Date toDate()
	 { return Date.from(value.atZone(ZoneId.systemDefault()).toInstant()); }
}
