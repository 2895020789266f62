package SelmeZo;

/**
 * A forward cursor over the rows of a subquery, read as text by position.
 */
public class RowCursor extends ResultRows {
  public RowCursor(DataResultSet rows) {
    super(rows);
  }

  public boolean hasValue(int pos) throws XeroException {
    return getObject(pos) != null;
  }

  /**
   * The value as text; null for SQL NULL.
   */
  public String getString(int pos) throws XeroException {
    Object o = getObject(pos);
    return o == null ? null : o.toString();
  }
}
