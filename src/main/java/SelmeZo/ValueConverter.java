package SelmeZo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Converts a value to the Java type of a java.sql.Types code.
 */
public class ValueConverter
{
	/**
	 * Text, numbers, booleans, dates and timestamps are converted; any other type, and null, is
	 * returned as it is. Text is never cut to size, and format is not used.
	 */
	public Object convert(final Object data, final int type, final int size, final String format) throws XeroException
	{
		if (data == null)
			return null;
		
		final String text = (data instanceof BigDecimal) ? ((BigDecimal)data).toPlainString() : data.toString();
		
		switch (type)
		{
			case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
				return text;
			case Types.NUMERIC: case Types.DECIMAL:
				return new BigDecimal(text);
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
				return Integer.valueOf(text);
			case Types.BIGINT:
				return Long.valueOf(text);
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
				return Double.valueOf(text);
			case Types.BIT: case Types.BOOLEAN:
				return Boolean.valueOf(text);
			case Types.DATE:
				return new java.sql.Date(DateValue.parse(text, false, true).toDate().getTime());
			case Types.TIMESTAMP:
				return new Timestamp(DateValue.parse(text, false, true).toDate().getTime());
			default:
				return data;
		}
	}
}
