package SelmeZo;

/**
 * A parenthesized list of values: a row of a VALUES table or the list of an IN condition.
 */
public class RowValueExpression extends Expression
{
	private final Expression[] values;
	
	public RowValueExpression(final Expression[] values)
	 { this.values = values; }
	
	public Expression[] getValues()
	 { return values; }
}
