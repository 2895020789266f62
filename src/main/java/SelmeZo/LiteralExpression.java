package SelmeZo;

/**
 * A string, number or NULL literal.
 */
public class LiteralExpression extends Expression
{
	private final XeroFieldValue value;
	
	public LiteralExpression(final XeroFieldValue value)
	 { this.value = value; }
	
	@Override
	public XeroFieldValue getValue()
	 { return value; }
}
