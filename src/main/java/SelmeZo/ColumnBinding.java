package SelmeZo;

import java.util.ArrayList;

/**
 * Binds the columns of an INSERT ... SELECT to the cursor over its subquery, by position as in
 * SQL: outer column i takes the cursor column named by select item i, or cursor column i when
 * that name is not one of the cursor's (e.g. "*").
 */
public class ColumnBinding {
  /** The bound columns, named as in the outer statement. */
  public final ColumnDefinition[] columns;

  /** For each bound column, its index in the cursor row. */
  public final int[] positions;

  /**
   * The mapping and the two reference arguments are not needed to bind by position.
   */
  public ColumnBinding(RowCursor cursor, XeroFieldList<XeroField> subFields, XeroFieldList<XeroField> outerFields,
                       Object unused1, FieldMapping mapping, Object unused2, boolean unused3) throws XeroException {
    ColumnDefinition[] source = cursor.getColumns();
    ArrayList<ColumnDefinition> bound = new ArrayList<>();
    ArrayList<Integer> pos = new ArrayList<>();

    for (int i = 0; i < outerFields.size(); i++) {
      String name = i < subFields.size() ? subFields.get(i).getName() : null;
      int p = i;
      for (int c = 0; c < source.length; c++) {
        if (Utils.equalsIgnoreCase(source[c].getName(), name)) {
          p = c;
        }
      }
      if (p < source.length) {
        bound.add(new ColumnDefinition(outerFields.get(i).getName(), source[p].getType(), source[p].getSize()));
        pos.add(p);
      }
    }
    this.columns = bound.toArray(new ColumnDefinition[0]);
    this.positions = pos.stream().mapToInt(Integer::intValue).toArray();
  }
}
