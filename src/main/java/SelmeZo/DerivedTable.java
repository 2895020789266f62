package SelmeZo;

/**
 * A VALUES table in FROM: (VALUES (...), (...)) AS v(cols), named "VALUES_DERIVED_TABLE".
 */
public class DerivedTable extends TableReference
{
	private final XeroFieldList<Expression> columnNames;
	private final XeroFieldList<Expression> values;
	
	public DerivedTable(final String alias, final XeroFieldList<Expression> columnNames, final XeroFieldList<Expression> values)
	{
		super(null, null, "VALUES_DERIVED_TABLE", alias);
		this.columnNames = columnNames;
		this.values = values;
	}
	
	/**
	 * ColumnExpressions naming the columns; null when the alias lists none.
	 */
	public XeroFieldList<Expression> getColumnNames()
	 { return columnNames; }
	
	/**
	 * One RowValueExpression per row.
	 */
	public XeroFieldList<Expression> getValues()
	 { return values; }
	
	@Override
	public boolean isDerived()
	 { return true; }
}
