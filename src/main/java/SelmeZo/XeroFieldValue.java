package SelmeZo;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The value of a literal in a statement: SQL NULL, a string or a number (a BigDecimal).
 */
public class XeroFieldValue
{
	public static final XeroFieldValue NULL = new XeroFieldValue(XeroValueType.NULL, null);
	
	private final XeroValueType type;
	private final Object data;
	
	/**
	 * Null data makes a NULL value whatever the type.
	 */
	public XeroFieldValue(final XeroValueType type, final Object data)
	{
		this.type = (data == null) ? XeroValueType.NULL : type;
		this.data = data;
	}
	
	public XeroValueType getType()
	 { return type; }
	
	public Object getData()
	 { return data; }
	
	/**
	 * The java.sql.Types code of the value: VARCHAR, NUMERIC or NULL.
	 */
	public int getDataType()
	{
		if (type == XeroValueType.STRING)
			return Types.VARCHAR;
		
		return (type == XeroValueType.NUMBER) ? Types.NUMERIC : Types.NULL;
	}
	
	/**
	 * The value as text (a number as written, without exponent), or dflt when it is NULL.
	 */
	public String getString(final String dflt)
	{
		if (data == null)
			return dflt;
		
		return (data instanceof BigDecimal) ? ((BigDecimal)data).toPlainString() : data.toString();
	}
	
	/**
	 * The text read as a date, or dflt when the value is NULL.
	 */
	public DateValue getDate(final DateValue dflt) throws XeroException
	 { return (data == null) ? dflt : DateValue.parse(getString(null), false, true); }
}
