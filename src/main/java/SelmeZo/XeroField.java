package SelmeZo;

import java.util.List;

/**
 * A named part of a statement: a select list item, an INSERT column and its value, a SET pair,
 * or a column = literal condition of a WHERE.
 */
public class XeroField
{
	private final String name;
	private final Expression expression;
	
	public XeroField(final String name, final Expression expression)
	{
		this.name = name;
		this.expression = expression;
	}
	
	public String getName()
	 { return name; }
	
	public Expression getExpression()
	 { return expression; }
	
	/**
	 * The value of the expression; NULL when there is none. Never null.
	 */
	public XeroFieldValue getValue()
	 { return (expression == null) ? XeroFieldValue.NULL : expression.getValue(); }
	
	/**
	 * Adds to values the text of each non-NULL value that fields give the column, once each, in
	 * order.
	 */
	static void addValues(final Iterable<XeroField> fields, final String column, final List<String> values)
	{
		for (final XeroField field : fields)
		{
			final String value = field.getValue().getString(null);
			
			if (value != null && IdentifierUtils.sameName(field.getName(), column) && !values.contains(value))
				values.add(value);
		}
	}
}
