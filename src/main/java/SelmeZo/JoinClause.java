package SelmeZo;

/**
 * A JOIN of a SELECT: the joined table and its ON condition.
 */
public class JoinClause
{
	private final TableReference table;
	private final WhereClause condition;
	
	public JoinClause(final TableReference table, final WhereClause condition)
	{
		this.table = table;
		this.condition = condition;
	}
	
	public TableReference getTable()
	 { return table; }
	
	public WhereClause getCondition()
	 { return condition; }
}
