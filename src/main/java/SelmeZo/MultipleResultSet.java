/*
 * Chains the result sets added through addResultSet into one sequence. cursor points at the set in
 * use and currentRow counts rows moved across the chain; next and previous ask the current set
 * and, when it has no more rows, move cursor to neighbouring sets until one yields a row. Column
 * and value reads go to the set under cursor, and failures are rethrown as XeroException.
 */
package SelmeZo;

import java.util.Vector;

/**
  Combines several result sets and iterates through them as one.
 */
public class MultipleResultSet implements DataResultSet
{
	private Vector<DataResultSet> resultSets = new Vector<DataResultSet>();
	/**
	 * Stays -1 until the first successful next; value reads refuse to run while it is -1.
	 */
	private int currentRow = -1;
	private int cursor = 0;
	
	/**
	  Used to add a result set.
	 */
	public void addResultSet(DataResultSet resultSet) throws XeroException
	{
		if (resultSet == null)
		{
			throw new XeroException("MultipleResultSet", "The result set cannot be null");
		}
		
		resultSets.add(resultSet);
	}
	
	/**
	 * Moves cursor only when a later set exists, so on the last set it returns null and cursor
	 * stays put.
	 */
	private DataResultSet nextResultSet()
	{
		DataResultSet dt = null;
		
		if (cursor + 1 < resultSets.size())
		{
			dt = resultSets.get(cursor + 1);
			cursor++;
		}
		
		return dt;
	}
	
	private DataResultSet previousResultSet()
	{
		DataResultSet dt = null;
		
		if (cursor - 1 >= 0)
		{
			dt = resultSets.get(cursor - 1);
			cursor--;
		}
		
		return dt;
	}
	
	@Override
	public boolean previous() throws XeroException
	{
		try
		{
			boolean more = resultSets.get(cursor).previous();
			
			if (!more)
			{
				DataResultSet dt;
				while ((dt = previousResultSet()) != null)
					if ((more = dt.previous()))
						break;
			}
			
			if (more)
				currentRow--;
			
			return more;
		}
		catch (Exception e)
		{
			throw new XeroException("MultipleResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public boolean next() throws XeroException
	{
		try
		{
			// Example: sets A (2 rows), B (empty), C (1 row): the third call finds A done, skips B
			// and reads C, leaving cursor 2 and currentRow 2.
			boolean more = (resultSets.size() > 0 && resultSets.get(cursor).next());
			
			if (!more)
			{
				DataResultSet dt;
				while ((dt = nextResultSet()) != null)
					if ((more = dt.next()))
						break;
			}
			
			if (more)
				currentRow++;
			
			return more;
		}
		catch (Exception e)
		{
			throw new XeroException("MultipleResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public boolean absolute(int row) throws XeroException
	{
		try
		{
			// Only the current set is positioned; on success currentRow takes the given row, so
			// absolute(-1) also blocks value reads again.
			boolean more = resultSets.get(cursor).absolute(row);
			
			if (more)
				currentRow = row;
			
			return more;
		}
		catch (Exception e)
		{
			throw new XeroException("WrapperResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public void close() throws XeroException
	{
		try
		{
			// Closes the sets in order; the first failure stops the loop.
			for (DataResultSet resultSet : resultSets)
				resultSet.close();
		}
		catch (Exception e)
		{
			throw new XeroException("WrapperResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public ColumnDefinition[] getColumns() throws XeroException
	{
		try
		{
			// With no sets added, an empty array is returned instead of reading index 0.
			if (resultSets.size() <= 0)
				return new ColumnInfo[0];
			
			return resultSets.get(cursor).getColumns();
		}
		catch (Exception e)
		{
			throw new XeroException("WrapperResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public Object getValue(int columnNumber) throws XeroException
	{
		if (currentRow == -1)
			throw new XeroException("WrapperResultSet", LocalizedText.translate("You must iterate through the result set and check for the next row before reading from it."));
		
		try
		{
	      return resultSets.get(cursor).getValue(columnNumber);
		}
		catch (Exception e)
		{
			throw new XeroException("WrapperResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public Object getValueAs(int columnNumber, int desiredType) throws Exception
	{
		if (currentRow == -1)
			throw new XeroException("WrapperResultSet", LocalizedText.translate("You must iterate through the result set and check for the next row before reading from it."));
		
		try
		{
			return resultSets.get(cursor).getValueAs(columnNumber, desiredType);
		}
		catch (Exception e)
		{
			throw new XeroException("WrapperResultSet", ExceptionMessages.format(e));
		}
	}
	
	@Override
	public int getColumnCount()
	{
		return resultSets.get(cursor).getColumnCount();
	}
	
	@Override
	public int getRowCount() throws Exception
	{
		return resultSets.get(cursor).getRowCount();
	}
	
	@Override
	public void setProgressGauge(ProgressGauge progressGauge)
	{
		;
	}
}
