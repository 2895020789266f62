package SelmeZo;

/**
 * A column, with the table qualifier it was written with (null when unqualified).
 */
public class ColumnExpression extends Expression implements ColumnRef
{
	private final TableReference table;
	private final String name;
	
	public ColumnExpression(final TableReference table, final String name)
	{
		this.table = table;
		this.name = name;
	}
	
	@Override
	public TableReference getTable()
	 { return table; }
	
	@Override
	public String getName()
	 { return name; }
	
	@Override
	String valueIn(final XeroDataMap row)
	 { return row.get(name); }
}
