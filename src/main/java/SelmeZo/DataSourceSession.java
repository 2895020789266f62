package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The scratch space of one multi-row write: serves the rows of its VALUES subquery and collects
 * the result rows.
 */
public class DataSourceSession {
  private final List<ColumnDefinition> columnList = new ArrayList<>();

  private final RowWriter writer = new RowWriter();

  /**
   * A new cursor, before the first row, over a VALUES derived table.
   */
  public RowCursor openCursor(TableRef table) throws XeroException {
    if (table instanceof DerivedTable && ListResultSet.isValuesDerivedTable((DerivedTable) table)) {
      return new RowCursor(ListResultSet.create((DerivedTable) table));
    }
    throw new XeroException("Xero", "Only a VALUES table can supply the rows of a multi-row write, not " + table.getName());
  }

  /**
   * The session's own column list of the result rows; callers add to it.
   */
  public List<ColumnDefinition> getColumnList() {
    return columnList;
  }

  public RowWriter getWriter() {
    return writer;
  }
}
