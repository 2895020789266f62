package SelmeZo;

/**
 * Restricts a SELECT to one value of its slice column.
 */
public class SliceValueFilter
{
	private final String column;
	private final String value;
	
	public SliceValueFilter(final String column, final String value)
	{
		this.column = column;
		this.value = value;
	}
	
	/**
	 * ANDs column = 'value' onto the statement's WHERE.
	 */
	public void applyTo(final SqlStatement statement) throws XeroException
	{
		final LiteralExpression literal = new LiteralExpression(new XeroFieldValue(XeroValueType.STRING, value));
		statement.getSelect().addWhere(new ComparisonExpression(ComparisonOperator.EQUAL, new ColumnExpression(null, column), literal));
	}
}
