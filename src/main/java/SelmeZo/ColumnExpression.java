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
	
	/**
	 * "alias.column", the key a joined row holds the column under; null when unqualified.
	 */
	String getQualifiedName()
	 { return (table == null) ? null : table.getAlias() + "." + name; }
	
	/**
	 * A joined row holds each table's columns as "alias.column" too; a qualified column is read
	 * under that key when the row has it.
	 */
	@Override
	String valueIn(final XeroDataMap row)
	{
		final String qualified = getQualifiedName();
		return (qualified != null && row.count(qualified) > 0) ? row.get(qualified) : row.get(name);
	}
}
