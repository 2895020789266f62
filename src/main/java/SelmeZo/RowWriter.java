package SelmeZo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Collects result rows in memory, their values in column order, and serves them back as a
 * result set.
 */
public class RowWriter implements DataResultSet {
  private ColumnDefinition[] columns = new ColumnDefinition[0];

  private final List<Object[]> rows = new ArrayList<>();

  private int index = -1;

  public void setColumns(ColumnDefinition[] columns) {
    this.columns = columns;
  }

  public void addRow(Vector<Object> row) {
    rows.add(row.toArray());
  }

  @Override
  public boolean previous() {
    if (index >= 0) {
      index--;
    }
    return index >= 0;
  }

  @Override
  public boolean next() {
    if (index < rows.size()) {
      index++;
    }
    return index < rows.size();
  }

  /**
   * Moves to the 0-based row; -1 goes back before the first row.
   */
  @Override
  public boolean absolute(int row) {
    if (row < -1 || row >= rows.size()) {
      return false;
    }
    index = row;
    return true;
  }

  @Override
  public void close() {
  }

  @Override
  public ColumnDefinition[] getColumns() {
    return columns;
  }

  @Override
  public Object getValue(int column) {
    return rows.get(index)[column];
  }

  @Override
  public Object getValueAs(int column, int desiredType) {
    return getValue(column);
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public void setProgressGauge(ProgressGauge progressGauge) {
  }
}
