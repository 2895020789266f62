/*
 * Serves the literal rows of a VALUES derived table as an in-memory, forward-only result set. The
 * constructor converts every row to an Object[] once; column definitions come from the first row
 * alone, named from the derived table's column list or 'ColumnN'. next moves the index,
 * absolute(-1) rewinds, previous always fails and the row count is reported as -1.
 */
package SelmeZo;

import java.util.ArrayList;
import java.util.List;

public class ListResultSet implements DataResultSet
{
	private List<Object[]> rows;
	private final XeroFieldList<Expression> columnNames;
	private int rowIndex = -1;
	private ColumnDefinition[] columns;
	private final ValueConverter valueConverter = new ValueConverter();
	
	/**
	 * A null column list is replaced by an empty one, so every column falls back to a generated
	 * name.
	 */
	private ListResultSet(XeroFieldList<Expression> colNames, XeroFieldList<Expression> values)
	{
		this.columnNames = (colNames != null) ? colNames : new XeroFieldList<Expression>();
		buildRows(values);
	}
	
	private void buildRows(XeroFieldList<Expression> values)
	{
		int valuesSize = values.size();
		rows = new ArrayList<>(valuesSize);
		
		for (int rowNumber = 0; rowNumber < valuesSize; rowNumber++)
		{
			Expression next = values.get(rowNumber);
			Object[] rowFieldValues = null;
			
			// A RowValueExpression gives a multi-column row, any other non-null expression a
			// one-column row, and a null expression adds a null row.
			if (next instanceof RowValueExpression)
			{
				final Expression[] rowValues = ((RowValueExpression)next).getValues();
				rowFieldValues = new Object[rowValues.length];
				
				// Create the columns
				if (rowNumber == 0)
					columns = new ColumnDefinition[rowValues.length];
				
				// Types come from the first row only; values of later rows are converted to those
				// types.
				for (int colIndex = 0; colIndex < rowValues.length; colIndex++)
				{
					if (rowNumber == 0)
					{
						int nativeType = rowValues[colIndex].getValue().getDataType();
						String colName = "Column" + colIndex;
						
						// Missing names are generated: with one name A and three values the
						// columns are A, Column1, Column2.
						if (colIndex < columnNames.size())
							colName = ((ColumnExpression)columnNames.get(colIndex)).getName();
						
						columns[colIndex] = ColumnInfo.create(colIndex, null, null, colName, colName, new ColumnDefinition(colName, nativeType, colIndex));
					}
					
					// A value that fails conversion is left null in the row and the exception is
					// dropped.
					Object content = rowValues[colIndex].getValue().getData();
					
					try
					 { rowFieldValues[colIndex] = valueConverter.convert(content, columns[colIndex].getType(), columns[colIndex].getSize(), ""); }
					catch (Exception e)
					{ ; }
				}
			}
			else if (next != null)
			{
				if (rowNumber == 0)
				{
					String colName = "Column0";
					
					if (columnNames.size() > 0)
						colName = ((ColumnExpression)columnNames.get(0)).getName();
					
					columns = new ColumnDefinition[]{ColumnInfo.create(0, null, null, colName, colName, new ColumnDefinition(colName, next.getValue().getDataType(), 0))};
				}
				
				rowFieldValues = new Object[1];
				Object content = next.getValue().getData();
				
				try
				 { rowFieldValues[0] = valueConverter.convert(content, columns[0].getType(), columns[0].getSize(), ""); }
				catch (Exception e)
				{ ; }
			}
			
			rows.add(rowFieldValues);
		}
	}
	
	public static boolean isValuesDerivedTable(TableReference derivedTable)
	{
		return (derivedTable.isDerived() && IdentifierUtils.sameName(derivedTable.getName(), "VALUES_DERIVED_TABLE"));
	}
	
	public static DataResultSet create(DerivedTable derivedTable)
	{
		return new ListResultSet(derivedTable.getColumnNames(), derivedTable.getValues());
	}
	
	@Override
	public boolean previous() throws Exception
	 { return false; }
	
	@Override
	public boolean next() throws Exception
	{
		// The index keeps rising past the end; values may only be read after next returned true.
		rowIndex++;
		return (rowIndex < rows.size());
	}
	
	@Override
	public boolean absolute(int row) throws Exception
	{
		// Only -1 is supported, which puts the cursor back before the first row.
		if (row == -1)
		{
			rowIndex = -1;
			return true;
		}
		
		return false;
	}
	
	@Override
	public void close() throws Exception
	 { ; }
	
	@Override
	public ColumnDefinition[] getColumns() throws Exception
	 { return columns; }
	
	@Override
	public Object getValue(int columnNumber) throws Exception
	 { return (columnNumber >= 0 && columnNumber < getColumnCount()) ? rows.get(rowIndex)[columnNumber] : null; }
	
	/**
	 * desiredType is not used; the stored converted value is returned as is.
	 */
	@Override
	public Object getValueAs(int columnNumber, int desiredType) throws Exception
	 { return (columnNumber >= 0 && columnNumber < getColumnCount()) ? rows.get(rowIndex)[columnNumber] : null; }
	
	@Override
	public int getColumnCount()
	 { return columns.length; }
	
	@Override
	public int getRowCount() throws Exception
	 { return -1; }
	
	@Override
	public void setProgressGauge(ProgressGauge progressGauge)
	 { ; }
}
