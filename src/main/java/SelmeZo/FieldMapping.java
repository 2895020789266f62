package SelmeZo;

/**
 * The columns of a table definition by position and by name (any case), with their types and
 * properties (Required, other:xPath, other:xeroId, ...).
 */
public class FieldMapping {
  private final ColumnDefinition[] columns;

  public FieldMapping(ColumnDefinition[] columns) {
    this.columns = columns;
  }

  public int size() {
    return columns.length;
  }

  public String getName(int index) {
    return columns[index].getName();
  }

  public ColumnDefinition getColumn(int index) {
    return columns[index];
  }

  public int getDataType(int index) {
    return columns[index].getType();
  }

  public boolean isKey(int index) {
    return columns[index].isKey();
  }

  /**
   * The column's property (name in any case), or null when it is not set.
   */
  public String getProperty(int index, String name) {
    return columns[index].getProperties().get(name);
  }

  /**
   * The property of the named column, or null when the table has no such column.
   */
  public String getPropertyOf(String column, String name) {
    int i = indexOf(column);
    return i < 0 ? null : getProperty(i, name);
  }

  /**
   * The java.sql.Types code of the named column; 0 when the table has no such column.
   */
  public int getTypeOf(String column) {
    int i = indexOf(column);
    return i < 0 ? 0 : getDataType(i);
  }

  /**
   * The position of the named column, or -1.
   */
  int indexOf(String column) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getName().equalsIgnoreCase(column)) {
        return i;
      }
    }
    return -1;
  }
}
