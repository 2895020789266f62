package SelmeZo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the API filter of a table's queries from its table definition. The definitions (table
 * options and columns) are read once from the data file tables.json beside this class.
 */
public class XeroQueryBuilder {
  /** The table definitions by table name (any case); read on first use. */
  private static Map<String, XeroQueryBuilder> tables;

  /** The where operators of the comparisons the API can filter on. */
  private static final Map<ComparisonOperator, String> OPERATORS = new EnumMap<>(ComparisonOperator.class);

  static {
    OPERATORS.put(ComparisonOperator.EQUAL, "==");
    OPERATORS.put(ComparisonOperator.NOT_EQUAL, "!=");
    OPERATORS.put(ComparisonOperator.LESS, "<");
    OPERATORS.put(ComparisonOperator.GREATER, ">");
    OPERATORS.put(ComparisonOperator.LESS_EQUAL, "<=");
    OPERATORS.put(ComparisonOperator.GREATER_EQUAL, ">=");
  }

  private final Map<String, String> options;

  private final ColumnDefinition[] columns;

  private boolean orClause;

  private boolean rowLimit;

  private XeroQueryBuilder(Map<String, String> options, ColumnDefinition[] columns) {
    this.options = options;
    this.columns = columns;
  }

  /**
   * A builder for the table's queries; the name matches without regard to case. The catalog,
   * schema and the two flags do not narrow the search.
   */
  public static XeroQueryBuilder forTable(TableGroupSettings settings, String catalog, String schema,
                                          String table, boolean flag1, boolean flag2) throws XeroException {
    XeroQueryBuilder def = table == null ? null : definitions().get(table);
    if (def == null) {
      throw new XeroException("Xero", "Table not found: " + table);
    }
    return new XeroQueryBuilder(def.options, def.columns);
  }

  public static ColumnDefinition[] getColumns(XeroConnection conn, String catalog, String schema, String table)
      throws XeroException {
    return forTable(conn, catalog, schema, table, true, true).getColumns();
  }

  /**
   * The timeout setting of the connection that the HTTP requests use.
   */
  public static XeroDataMap getHttpOptions(ProviderSettings settings) {
    XeroDataMap m = new XeroDataMap();
    if (settings.getSetting("Timeout") != null) {
      m.put("Timeout", settings.getSetting("Timeout"));
    }
    return m;
  }

  /**
   * The table option, or null when it is not set.
   */
  public String getOption(String name) {
    return options.get(name);
  }

  public XeroDataMap getOptions() {
    XeroDataMap m = new XeroDataMap();
    for (Map.Entry<String, String> e : options.entrySet()) {
      m.put(e.getKey(), e.getValue());
    }
    return m;
  }

  public ColumnDefinition[] getColumns() {
    return columns.clone();
  }

  /**
   * Turns the WHERE into the API's where text, e.g. {@code Status=="AUTHORISED" AND Total>100}.
   * A condition on a column naming a request parameter (other:filterParam, or updateddateutc,
   * modifiedafter, createddateutc when the request has that key) sets the parameter instead.
   * Conditions the API cannot take are left out, and hasRowLimit() is then false.
   */
  public String build(SelectQuery select, FieldMapping fieldMap, XeroDataMap request) throws XeroException {
    orClause = false;
    rowLimit = true;
    WhereClause where = select == null ? null : select.getWhere();
    String text = where == null ? "" : filter(where, fieldMap, request, false);
    return text == null ? "" : text;
  }

  public boolean isOrClause() {
    return orClause;
  }

  /**
   * True when the last build sent every condition to the API (TenantId counts as sent); false
   * before any build.
   */
  public boolean hasRowLimit() {
    return rowLimit;
  }

  /**
   * The where text of the condition: "" when it went into a request parameter, null when it is
   * left out.
   */
  private String filter(Expression e, FieldMapping map, XeroDataMap request, boolean inOr) throws XeroException {
    if (e instanceof LogicalExpression) {
      LogicalExpression le = (LogicalExpression) e;
      boolean or = le.getOperator() == LogicalOperator.Or;
      String l = filter(le.getLeft(), map, request, inOr || or);
      String r = filter(le.getRight(), map, request, inOr || or);
      if (or) {
        if (Utils.isEmpty(l) || Utils.isEmpty(r)) {
          rowLimit = false;
          return null;
        }
        orClause = true;
        return "(" + l + " OR " + r + ")";
      }
      if (Utils.isEmpty(l) || Utils.isEmpty(r)) {
        return l == null ? r : r == null ? l : l + r;
      }
      return l + " AND " + r;
    }
    if (e instanceof ComparisonExpression) {
      String text = comparison((ComparisonExpression) e, map, request, inOr);
      if (text == null) {
        rowLimit = false;
      }
      return text;
    }
    rowLimit = false;
    return null;
  }

  private String comparison(ComparisonExpression c, FieldMapping map, XeroDataMap request, boolean inOr)
      throws XeroException {
    String col = c.getLeftColumnName();
    if (Utils.equalsIgnoreCase(col, "TenantId")) {
      return "";
    }
    int i = col == null || Utils.equalsIgnoreCase(col, "Id") ? -1 : map.indexOf(col);
    String op = OPERATORS.get(c.getOperator());
    String value = c.getRight().getValue().getString(null);
    if (i < 0 || op == null || value == null) {
      return null;
    }

    String param = map.getProperty(i, "other:filterParam");
    boolean dateParam = param == null && request.get(col) != null
        && Utils.contains("|updateddateutc|modifiedafter|createddateutc|", "|" + col.toLowerCase() + "|");
    if (param != null || dateParam) {
      // a parameter takes one condition: an equality, or for the date parameters also a lower
      // bound, which the API applies loosely, so those rows are checked again
      ComparisonOperator o = c.getOperator();
      if (inOr || o != ComparisonOperator.EQUAL && (param != null
          || o != ComparisonOperator.GREATER && o != ComparisonOperator.GREATER_EQUAL)) {
        return null;
      }
      request.put(dateParam ? col : param, value);
      rowLimit = rowLimit && param != null;
      return "";
    }
    if (!Utils.toBoolean(request.get("SupportsWhere"), false)
        || Utils.toBoolean(map.getProperty(i, "other:isarray"), false)
        || Utils.toBoolean(map.getProperty(i, "other:insertAggregate"), false)) {
      return null;
    }
    return field(map, i) + op + literal(map, i, value);
  }

  /**
   * The API's name of the column: its path with dots ("Contact/ContactID" gives
   * "Contact.ContactID"), or the column name when it has no path.
   */
  private static String field(FieldMapping map, int i) {
    String path = map.getProperty(i, "other:xPath");
    return Utils.isEmpty(path) ? map.getName(i) : path.replace('/', '.');
  }

  /**
   * The value as the API writes it: Guid("..") for Guid columns, DateTime(yyyy,MM,dd) for dates,
   * numbers as they are, other values in double quotes.
   */
  private static String literal(FieldMapping map, int i, String value) throws XeroException {
    int type = map.getDataType(i);
    String quoted = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    if (Utils.toBoolean(map.getProperty(i, "other:guid"), false)) {
      return "Guid(" + quoted + ")";
    } else if (type == Types.DATE || type == Types.TIMESTAMP) {
      return "DateTime(" + DateValue.parse(value, false, true).format("yyyy,MM,dd") + ")";
    } else if (type != Types.VARCHAR) {
      try {
        return new BigDecimal(value).toPlainString();
      } catch (NumberFormatException e) {
        return quoted;
      }
    }
    return quoted;
  }

  /**
   * Reads the table definitions: per table its "options" and its "columns", each column with
   * "name", "type" (a java.sql.Types code), "key" and its properties (Required, other:*).
   */
  private static synchronized Map<String, XeroQueryBuilder> definitions() throws XeroException {
    if (tables != null) {
      return tables;
    }
    Map<String, XeroQueryBuilder> read = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    try (InputStream in = XeroQueryBuilder.class.getResourceAsStream("tables.json")) {
      JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      for (Map.Entry<String, JsonElement> t : root.entrySet()) {
        JsonObject def = t.getValue().getAsJsonObject();
        JsonArray cols = def.getAsJsonArray("columns");
        ColumnDefinition[] columns = new ColumnDefinition[cols.size()];
        for (int i = 0; i < columns.length; i++) {
          Map<String, String> p = strings(cols.get(i).getAsJsonObject());
          columns[i] = new ColumnDefinition(p.remove("name"), Integer.parseInt(p.remove("type")), 0,
              Boolean.parseBoolean(p.remove("key")), p);
        }
        read.put(t.getKey(), new XeroQueryBuilder(strings(def.getAsJsonObject("options")), columns));
      }
    } catch (Exception e) {
      throw new XeroException("Xero", "Cannot read the table definitions: " + ExceptionMessages.getMessage(e), e);
    }
    tables = read;
    return tables;
  }

  private static Map<String, String> strings(JsonObject o) {
    Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
      m.put(e.getKey(), e.getValue().getAsString());
    }
    return m;
  }

  // Filter values read from a parsed WHERE

  /**
   * The literal of the first column = literal condition anywhere in the WHERE, or null (also for
   * a null WHERE).
   */
  static String findFilterValue(Expression where, String column) {
    java.util.List<String> values = new java.util.ArrayList<>();
    if (where != null)
      where.collectValues(column, false, values);
    return values.isEmpty() ? null : values.get(0);
  }

  static String findValue(Condition where, String column) {
    return findFilterValue(where, column);
  }

  /**
   * Adds the literals of the EQUAL and IN conditions on the column, once each, in order of
   * appearance. Subqueries are skipped; a null WHERE adds nothing.
   */
  static void collectFilterValues(Expression where, java.util.List<String> list, String column) {
    if (where != null)
      where.collectValues(column, true, list);
  }
}
