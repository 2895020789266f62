package SelmeZo;

import java.math.BigDecimal;
import java.util.List;

/**
 * A comparison of two operands, or an IN condition whose right side is a list of values
 * (RowValueExpression) or a subquery (SubqueryExpression).
 */
public class ComparisonExpression extends Condition
{
	private final ComparisonOperator operator;
	private final Expression left;
	private Expression right;
	
	public ComparisonExpression(final ComparisonOperator operator, final Expression left, final Expression right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}
	
	public ComparisonOperator getOperator()
	 { return operator; }
	
	public Expression getLeft()
	 { return left; }
	
	public Expression getRight()
	 { return right; }
	
	/**
	 * The name of the left column, or null when the left side is not a column.
	 */
	public String getLeftColumnName()
	 { return (left instanceof ColumnExpression) ? ((ColumnExpression)left).getName() : null; }
	
	public String getRightColumnName()
	 { return (right instanceof ColumnExpression) ? ((ColumnExpression)right).getName() : null; }
	
	/**
	 * The SELECT of col IN (SELECT ...), else null.
	 */
	public SelectStatement getSubquery()
	 { return (right instanceof SubqueryExpression) ? ((SubqueryExpression)right).getSelect() : null; }
	
	/**
	 * Replaces the right side by a list of string literals, such as the values a subquery gave.
	 */
	public void setInValues(final List<String> values)
	{
		final Expression[] literals = new Expression[values.size()];
		
		for (int ii = 0; ii < literals.length; ii++)
			literals[ii] = new LiteralExpression(new XeroFieldValue(XeroValueType.STRING, values.get(ii)));
		
		right = new RowValueExpression(literals);
	}
	
	/**
	 * Numbers compare numerically when both sides parse, other values as text. A NULL side, or an
	 * IN whose subquery was not replaced by values, never matches.
	 */
	@Override
	public boolean matches(final XeroDataMap row)
	{
		final String value = left.valueIn(row);
		
		if (operator == ComparisonOperator.IN)
		{
			if (right instanceof RowValueExpression)
				for (final Expression e : ((RowValueExpression)right).getValues())
					if (Integer.valueOf(0).equals(compare(value, e.valueIn(row))))
						return true;
			
			return false;
		}
		
		final Integer c = compare(value, right.valueIn(row));
		
		if (c == null)
			return false;
		
		switch (operator)
		{
			case EQUAL: return c == 0;
			case NOT_EQUAL: return c != 0;
			case LESS: return c < 0;
			case GREATER: return c > 0;
			case LESS_EQUAL: return c <= 0;
			default: return c >= 0;
		}
	}
	
	private static Integer compare(final String a, final String b)
	{
		if (a == null || b == null)
			return null;
		
		try
		{
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		}
		catch (NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}
	
	@Override
	Expression copy()
	 { return new ComparisonExpression(operator, left.copy(), right.copy()); }
	
	/**
	 * Only a column compared with a literal counts (either way round for EQUAL; for IN the column
	 * is on the left and the values in a list).
	 */
	@Override
	void collectFields(final boolean withIn, final List<XeroField> fields)
	{
		if (operator == ComparisonOperator.EQUAL)
		{
			if (left instanceof ColumnExpression && right instanceof LiteralExpression)
				fields.add(new XeroField(getLeftColumnName(), right));
			
			else if (right instanceof ColumnExpression && left instanceof LiteralExpression)
				fields.add(new XeroField(getRightColumnName(), left));
		}
		else if (withIn && operator == ComparisonOperator.IN && left instanceof ColumnExpression && right instanceof RowValueExpression)
		{
			for (final Expression e : ((RowValueExpression)right).getValues())
				fields.add(new XeroField(getLeftColumnName(), e));
		}
	}
}
