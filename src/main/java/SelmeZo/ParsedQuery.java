package SelmeZo;

/**
 * A statement as the request builder reads it: its query, its kind and the values it gives.
 */
public class ParsedQuery
{
	private final XeroQuery query;
	
	protected ParsedQuery(final XeroQuery query)
	 { this.query = query; }
	
	public XeroQuery getQuery()
	 { return query; }
	
	public StatementType getType()
	{
		if (query instanceof InsertQuery)
			return StatementType.INSERT;
		
		if (query instanceof UpdateQuery)
			return StatementType.UPDATE;
		
		return (query instanceof DeleteQuery) ? StatementType.DELETE : StatementType.SELECT;
	}
	
	/**
	 * The SELECT, or the subquery of an INSERT ... SELECT; null otherwise.
	 */
	public SelectStatement getSelect()
	{
		if (query instanceof FilteredXeroQuery)
			return ((FilteredXeroQuery)query).getSubquery();
		
		return (query instanceof SelectStatement) ? (SelectStatement)query : null;
	}
	
	/**
	 * The INSERT columns with their values; empty for other statements.
	 */
	public QueryValues getInsertValues()
	 { return new QueryValues((query instanceof InsertQuery) ? query.getFields() : new XeroFieldList<>()); }
	
	/**
	 * The SET pairs of an UPDATE; empty for other statements.
	 */
	public QueryValues getUpdateValues()
	 { return new QueryValues((query instanceof UpdateQuery) ? query.getFields() : new XeroFieldList<>()); }
	
	/**
	 * The column = literal conditions of the WHERE.
	 */
	public QueryValues getKeyValues()
	{
		final XeroFieldList<XeroField> keys = new XeroFieldList<>();
		
		if (query.getWhere() != null)
			query.getWhere().collectFields(false, keys);
		
		return new QueryValues(keys);
	}
}
