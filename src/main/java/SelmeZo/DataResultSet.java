package SelmeZo;

/**
 * Rows served to the engine one at a time, with the definitions of their columns.
 */
public interface DataResultSet
{
	boolean previous() throws Exception;
	
	boolean next() throws Exception;
	
	boolean absolute(int row) throws Exception;
	
	void close() throws Exception;
	
	ColumnDefinition[] getColumns() throws Exception;
	
	Object getValue(int columnNumber) throws Exception;
	
	Object getValueAs(int columnNumber, int desiredType) throws Exception;
	
	int getColumnCount();
	
	int getRowCount() throws Exception;
	
	void setProgressGauge(ProgressGauge progressGauge);
}
