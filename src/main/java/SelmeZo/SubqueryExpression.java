/*
 * Wraps a parsed SELECT as an expression node; copy wraps select.clone() rather than the same
 * statement object.
 */
package SelmeZo;

/**
 * The SELECT of an IN (SELECT ...) condition.
 */
public class SubqueryExpression extends Expression
{
	private final SelectStatement select;
	
	public SubqueryExpression(final SelectStatement select)
	 { this.select = select; }
	
	public SelectStatement getSelect()
	 { return select; }
	
	@Override
	Expression copy()
	 { return new SubqueryExpression(select.clone()); }
}
