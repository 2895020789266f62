package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed INSERT INTO t (cols) SELECT ...: its fields are the insert columns with NULL values,
 * the rows come from the subquery.
 */
public class FilteredXeroQuery extends InsertQuery
{
	private final SelectStatement subquery;
	
	public FilteredXeroQuery(final SelectStatement subquery)
	 { this.subquery = subquery; }
	
	public SelectStatement getSubquery()
	 { return subquery; }
	
	/**
	 * Also the values that a VALUES table in the subquery gives the column: insert column i takes
	 * select list item i.
	 */
	@Override
	public List<String> findValues(final String column, final Object unused)
	{
		final List<String> values = super.findValues(column, unused);
		
		if (!(subquery.getFromTable() instanceof DerivedTable))
			return values;
		
		final DerivedTable table = (DerivedTable)subquery.getFromTable();
		final List<XeroField> cells = new ArrayList<>();
		
		for (int ii = 0; ii < fields.size(); ii++)
		{
			final int index = IdentifierUtils.sameName(fields.get(ii).getName(), column) ? columnIndex(table, ii) : -1;
			
			for (final Expression row : table.getValues())
			{
				final Expression[] cell = ((RowValueExpression)row).getValues();
				
				if (index >= 0 && index < cell.length)
					cells.add(new XeroField(column, cell[index]));
			}
		}
		
		XeroField.addValues(cells, column, values);
		return values;
	}
	
	/**
	 * The VALUES column that select list item ii reads: ii itself for *, -1 when the item is not a
	 * named column of the table.
	 */
	private int columnIndex(final DerivedTable table, final int ii)
	{
		final XeroFieldList<XeroField> items = subquery.getFields();
		
		if (items.isEmpty())
			return ii;
		
		final Expression item = (ii < items.size()) ? items.get(ii).getExpression() : null;
		
		for (int jj = 0; table.getColumnNames() != null && jj < table.getColumnNames().size(); jj++)
			if (item instanceof ColumnExpression && IdentifierUtils.sameName(((ColumnExpression)item).getName(), ((ColumnExpression)table.getColumnNames().get(jj)).getName()))
				return jj;
		
		return -1;
	}
}
