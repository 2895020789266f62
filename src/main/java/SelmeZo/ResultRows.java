package SelmeZo;

/**
 * The rows a statement returns: a forward cursor over a DataResultSet, starting before the first
 * row, with 0-based columns.
 */
public class ResultRows {
  private final DataResultSet rows;

  public ResultRows(DataResultSet rows) {
    this.rows = rows;
  }

  public boolean next() throws XeroException {
    try {
      return rows.next();
    } catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * The value of the column in the current row; null for SQL NULL.
   */
  public Object getObject(int column) throws XeroException {
    try {
      return rows.getValue(column);
    } catch (Exception e) {
      throw failure(e);
    }
  }

  public ColumnDefinition[] getColumns() throws XeroException {
    try {
      return rows.getColumns();
    } catch (Exception e) {
      throw failure(e);
    }
  }

  public int getColumnCount() {
    return rows.getColumnCount();
  }

  public void close() throws XeroException {
    try {
      rows.close();
    } catch (Exception e) {
      throw failure(e);
    }
  }

  private static XeroException failure(Exception e) {
    return e instanceof XeroException ? (XeroException) e
        : new XeroException("ResultRows", ExceptionMessages.format(e), e);
  }
}
