package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed expression: a column, a literal, a row of values, a subquery or a condition.
 */
public abstract class Expression
{
	/**
	 * The literal value of this node; NULL for anything that is not a literal.
	 */
	public XeroFieldValue getValue()
	 { return XeroFieldValue.NULL; }
	
	/**
	 * A copy sharing nothing that can change; nodes that never change return themselves.
	 */
	Expression copy()
	 { return this; }
	
	/**
	 * The text this node has for a result row: a column's value, a literal's text.
	 */
	String valueIn(final XeroDataMap row)
	 { return getValue().getString(null); }
	
	/**
	 * Adds a column = literal field for each EQUAL condition under this node and, with withIn, one
	 * for each value listed by an IN condition.
	 */
	void collectFields(final boolean withIn, final List<XeroField> fields)
	 { }
	
	/**
	 * Adds the values those conditions give the column, once each, in order of appearance.
	 */
	final void collectValues(final String column, final boolean withIn, final List<String> values)
	{
		final List<XeroField> fields = new ArrayList<>();
		collectFields(withIn, fields);
		XeroField.addValues(fields, column, values);
	}
}
