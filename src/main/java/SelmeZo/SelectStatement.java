package SelmeZo;

/**
 * A parsed SELECT: the FROM table, its joins and the conditions that can be added to it.
 */
public class SelectStatement extends SelectQuery implements Cloneable
{
	protected XeroFieldList<JoinClause> joins = new XeroFieldList<>();
	
	/**
	 * The FROM table (a DerivedTable for a VALUES table).
	 */
	public TableReference getFromTable()
	 { return table; }
	
	public XeroFieldList<JoinClause> getJoins()
	 { return joins; }
	
	/**
	 * ANDs the condition in front of the WHERE (so its values are found first), or makes it the
	 * WHERE.
	 */
	public void addWhere(final WhereClause condition)
	 { where = (where == null) ? condition : new LogicalExpression(LogicalOperator.And, condition, where); }
	
	/**
	 * A copy whose WHERE, field list and join list can be changed without touching this one.
	 */
	@Override
	public SelectStatement clone()
	{
		try
		{
			final SelectStatement copy = (SelectStatement)super.clone();
			copy.where = (where == null) ? null : (WhereClause)where.copy();
			copy.fields = new XeroFieldList<>();
			copy.fields.addAll(fields);
			copy.joins = new XeroFieldList<>();
			copy.joins.addAll(joins);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
