/*
 * Evaluates an AND or OR of two WHERE conditions against a row, deep-copies both sides, and
 * gathers the fields of each side into one list, left before right.
 */
package SelmeZo;

import java.util.List;

/**
 * Two conditions joined by AND or OR.
 */
public class LogicalExpression extends Condition
{
	private final LogicalOperator operator;
	private final WhereClause left;
	private final WhereClause right;
	
	public LogicalExpression(final LogicalOperator operator, final WhereClause left, final WhereClause right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}
	
	public LogicalOperator getOperator()
	 { return operator; }
	
	public WhereClause getLeft()
	 { return left; }
	
	public WhereClause getRight()
	 { return right; }
	
	@Override
	public boolean matches(final XeroDataMap row)
	{
		// Short-circuit evaluation means the right side is tested only when the left does not
		// decide the result; any operator other than And takes the OR branch.
		if (operator == LogicalOperator.And)
			return left.matches(row) && right.matches(row);
		
		return left.matches(row) || right.matches(row);
	}
	
	@Override
	Expression copy()
	 { return new LogicalExpression(operator, (WhereClause)left.copy(), (WhereClause)right.copy()); }
	
	@Override
	void collectFields(final boolean withIn, final List<XeroField> fields)
	{
		// The left side goes first, so the fields keep the order in which they appear in the
		// condition.
		left.collectFields(withIn, fields);
		right.collectFields(withIn, fields);
	}
}
