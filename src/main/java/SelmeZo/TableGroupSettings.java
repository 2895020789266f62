package SelmeZo;

/**
 * Named settings of a group of tables, e.g. a connection's "Schema".
 */
public interface TableGroupSettings {
  String getValue(String name);
}
