package SelmeZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A connection to the Xero API: its properties (OAuthAccessToken, TenantId, Schema, BaseUrl, ...)
 * and the executor that runs SQL on its tables.
 */
public class XeroConnection implements ProviderProperties {
  private final XeroDataMap properties;

  /**
   * From "Name=value;Name=value"; names match without regard to case.
   */
  public XeroConnection(String connectionString) {
    this(new XeroDataMap());
    for (String part : Utils.split(connectionString, ";")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        properties.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
      }
    }
  }

  public XeroConnection(XeroDataMap properties) {
    this.properties = properties;
  }

  @Override
  public String getValue(String name) {
    return properties.get(name);
  }

  public XeroDataMap getProperties() {
    return properties;
  }

  public DataSourceSession createSession() {
    return new DataSourceSession();
  }

  public Executor getExecutor() {
    return new Executor();
  }

  /**
   * Prepares SQL text for running on a connection.
   */
  public static class Executor {
    /**
     * kind is not used; callers pass 1.
     */
    public Command prepare(XeroConnection conn, int kind, String sql) {
      return new Command(conn, sql);
    }
  }

  /**
   * One SQL statement on a connection. run() parses it, adds the slice filters of a SELECT, runs
   * the subqueries of its IN conditions, joins the tables of a SELECT with JOIN, or else splits it
   * per slice value and runs each part through a XeroRequestBuilder.
   */
  public static class Command {
    private final XeroConnection conn;

    private final String sql;

    Command(XeroConnection conn, String sql) {
      this.conn = conn;
      this.sql = sql;
    }

    public ResultRows run(ProviderListener listener) throws XeroException {
      return new ResultRows(run(SqlStatement.parse(sql), listener));
    }

    private DataResultSet run(SqlStatement st, ProviderListener listener) throws XeroException {
      if (st.getType() == StatementType.SELECT) {
        SliceQueryRewriter.applySliceFilter(conn, st.getSelect(), true);
      }
      resolveSubqueries(st.getQuery().getWhere(), listener);
      if (st.getType() == StatementType.SELECT && !st.getSelect().getJoins().isEmpty()) {
        return join(st.getSelect(), listener);
      }

      ProviderQuery[] parts = new SliceQueryRewriter().rewrite(conn, new ProviderQuery(st, 1));
      if (parts == null) {
        return runOne(st, listener);
      }
      MultipleResultSet all = new MultipleResultSet();
      for (ProviderQuery part : parts) {
        all.addResultSet(runOne(part.getStatement(), listener));
      }
      return all;
    }

    /**
     * Replaces each "col IN (SELECT ...)" by the distinct values of the subquery's first column.
     */
    private void resolveSubqueries(Expression e, ProviderListener listener) throws XeroException {
      if (e instanceof LogicalExpression) {
        resolveSubqueries(((LogicalExpression) e).getLeft(), listener);
        resolveSubqueries(((LogicalExpression) e).getRight(), listener);
      } else if (e instanceof ComparisonExpression && ((ComparisonExpression) e).getSubquery() != null) {
        ComparisonExpression c = (ComparisonExpression) e;
        RowCursor rows = new RowCursor(run(new SqlStatement(c.getSubquery()), listener));
        List<String> values = new ArrayList<>();
        while (rows.next()) {
          String v = rows.getString(0);
          if (v != null && !values.contains(v)) {
            values.add(v);
          }
        }
        c.setInValues(values);
      }
    }

    /**
     * An inner join: each table is read with its own SELECT * that takes the conditions at the top
     * of the WHERE naming only its alias. The rows are combined in nested loops, keeping those for
     * which every ON condition and the whole WHERE hold; a combined row holds each column as
     * "alias.column", and as "column" from the first table that has it.
     */
    private DataResultSet join(SelectStatement select, ProviderListener listener) throws XeroException {
      List<WhereClause> conditions = new ArrayList<>();
      conjuncts(select.getWhere(), conditions);
      List<ColumnDefinition> columns = new ArrayList<>();
      List<String> keys = new ArrayList<>();
      List<XeroDataMap> rows = List.of(new XeroDataMap());
      for (int t = 0; t <= select.getJoins().size(); t++) {
        TableReference table = t == 0 ? select.getFromTable() : select.getJoins().get(t - 1).getTable();
        SelectStatement tableSelect = new SelectStatement();
        tableSelect.table = table;
        for (WhereClause c : conditions) {
          if (namesOnly(c, table.getAlias())) {
            tableSelect.where = tableSelect.where == null ? c : new LogicalExpression(LogicalOperator.And, tableSelect.where, c);
          }
        }
        RowCursor read = new RowCursor(run(new SqlStatement(tableSelect), listener));
        ColumnDefinition[] defs = read.getColumns();
        int first = keys.size();
        for (ColumnDefinition d : defs) {
          columns.add(d);
          keys.add(table.getAlias() + "." + d.getName());
        }
        List<XeroDataMap> rights = new ArrayList<>();
        while (read.next()) {
          XeroDataMap right = new XeroDataMap();
          for (int i = 0; i < defs.length; i++) {
            String v = read.getString(i);
            right.put(keys.get(first + i), v);
            right.put(defs[i].getName(), v);
          }
          rights.add(right);
        }
        read.close();
        List<XeroDataMap> combined = new ArrayList<>();
        for (XeroDataMap left : rows) {
          for (XeroDataMap right : rights) {
            XeroDataMap row = new XeroDataMap();
            row.putAll(right);
            row.putAll(left);
            if (t == 0 || select.getJoins().get(t - 1).getCondition().matches(row)) {
              combined.add(row);
            }
          }
        }
        rows = combined;
      }
      List<XeroDataMap> matched = new ArrayList<>();
      for (XeroDataMap row : rows) {
        if (select.getWhere() == null || select.getWhere().matches(row)) {
          matched.add(row);
        }
      }
      return project(select.getFields(), columns.toArray(new ColumnDefinition[0]), keys.toArray(new String[0]),
          page(matched, Math.max(select.getOffset(), 0), select.getLimit()));
    }

    /**
     * Adds the conditions that AND joins at the top of the WHERE.
     */
    private static void conjuncts(WhereClause where, List<WhereClause> out) {
      if (where instanceof LogicalExpression && ((LogicalExpression) where).getOperator() == LogicalOperator.And) {
        conjuncts(((LogicalExpression) where).getLeft(), out);
        conjuncts(((LogicalExpression) where).getRight(), out);
      } else if (where != null) {
        out.add(where);
      }
    }

    /**
     * Whether the condition names columns, each qualified with the alias.
     */
    private static boolean namesOnly(Expression e, String alias) {
      if (e instanceof LogicalExpression) {
        return namesOnly(((LogicalExpression) e).getLeft(), alias) && namesOnly(((LogicalExpression) e).getRight(), alias);
      }
      if (!(e instanceof ComparisonExpression)) {
        return false;
      }
      Expression[] sides = {((ComparisonExpression) e).getLeft(), ((ComparisonExpression) e).getRight()};
      boolean named = false;
      for (Expression side : sides) {
        if (side instanceof ColumnExpression) {
          TableReference t = ((ColumnExpression) side).getTable();
          if (t == null || !t.getAlias().equalsIgnoreCase(alias)) {
            return false;
          }
          named = true;
        }
      }
      return named;
    }

    /**
     * Runs one statement on its table. A SELECT pages while its last row carries "rows@next";
     * unless the table's query builder took the whole WHERE (hasRowLimit), the WHERE, OFFSET and
     * LIMIT are applied here to the rows.
     */
    private DataResultSet runOne(SqlStatement st, ProviderListener listener) throws XeroException {
      String table = st.getQuery().getTableName();
      XeroQueryBuilder qb = XeroQueryBuilder.forTable(conn, null, null, table, true, true);
      ColumnDefinition[] tableColumns = qb.getColumns();
      StatementType type = st.getType();

      XeroDataMap request = qb.getOptions();
      String dflt = type == StatementType.SELECT ? "Get" : type == StatementType.INSERT ? "Post"
          : type == StatementType.UPDATE ? "Merge" : "Delete";
      String option = type.name().charAt(0) + type.name().substring(1).toLowerCase() + "Action";
      request.put("Action", Utils.orDefault(qb.getOption(option), dflt));
      if (Utils.isEmpty(request.get("Schema"))) {
        request.put("Schema", Utils.orDefault(conn.getValue("Schema"), "Accounting"));
      }

      if (type != StatementType.SELECT) {
        XeroRequestBuilder builder = new XeroRequestBuilder();
        List<XeroDataMap> emitted = execute(builder, st, qb, request, listener).getOutputRows();
        // INSERT ... SELECT: the result is what the builder wrote to its session
        if (builder.session != null) {
          return builder.session.getWriter();
        }
        int affected = 0;
        List<XeroDataMap> data = new ArrayList<>();
        for (XeroDataMap row : emitted) {
          if (row.get("@affectedrows") == null) {
            data.add(row);
          } else {
            affected += Utils.toInt(row.get("@affectedrows"), 0);
          }
        }
        if (!data.isEmpty()) {
          return toRows(tableColumns, names(tableColumns), data);
        }
        RowWriter w = new RowWriter();
        w.setColumns(new ColumnDefinition[] {new ColumnDefinition("AffectedRows", Types.INTEGER, 10)});
        w.addRow(new Vector<>(List.of(affected)));
        return w;
      }

      SelectQuery select = st.getSelect();
      WhereClause where = select.getWhere();
      int offset = Math.max(select.getOffset(), 0);
      int limit = select.getLimit();
      // First guess: with a WHERE the rows are filtered here, so the builder must not skip
      // OFFSET rows. When the builder then reports that it took the whole WHERE and there is an
      // OFFSET, the statement runs again with OutputOffset.
      boolean filter = where != null;
      boolean guessed = true;
      List<XeroDataMap> rows = new ArrayList<>();
      String token = null;
      while (true) {
        XeroDataMap req = new XeroDataMap();
        req.putAll(request);
        if (!filter && offset > 0) {
          req.put("OutputOffset", Integer.toString(offset));
        }
        if (token != null) {
          req.put("rows@next", token);
        }
        ProviderSettings pageSettings = execute(new XeroRequestBuilder(), st, qb, req, listener);
        List<XeroDataMap> page = pageSettings.getOutputRows();
        boolean ownFilter = where != null && !qb.hasRowLimit();
        if (guessed && ownFilter != filter && offset > 0) {
          filter = ownFilter;
          guessed = false;
          continue;
        }
        filter = ownFilter;
        guessed = false;
        for (XeroDataMap row : page) {
          if (!filter || where.matches(row)) {
            rows.add(row);
          }
        }
        token = pageSettings.getNextToken();
        if (Utils.isEmpty(token) || (limit > 0 && rows.size() >= (filter ? offset : 0) + limit)) {
          break;
        }
      }
      return project(select.getFields(), tableColumns, names(tableColumns), page(rows, filter ? offset : 0, limit));
    }

    /**
     * The rows from offset on, at most limit of them (0: all).
     */
    private static List<XeroDataMap> page(List<XeroDataMap> rows, int offset, int limit) {
      rows = rows.subList(Math.min(offset, rows.size()), rows.size());
      return limit > 0 && rows.size() > limit ? rows.subList(0, limit) : rows;
    }

    /**
     * The rows as the select list names them: "*" gives the columns, whose values the rows hold
     * under tableKeys; a listed column is the one whose key is its name or its "alias.column", or
     * when unqualified the first column of its name.
     */
    private static RowWriter project(XeroFieldList<XeroField> fields, ColumnDefinition[] tableColumns, String[] tableKeys,
                                     List<XeroDataMap> rows) {
      if (fields.isEmpty() || "*".equals(fields.get(0).getName())) {
        return toRows(tableColumns, tableKeys, rows);
      }
      ColumnDefinition[] columns = new ColumnDefinition[fields.size()];
      String[] keys = new String[fields.size()];
      for (int i = 0; i < fields.size(); i++) {
        XeroField f = fields.get(i);
        keys[i] = f.getName();
        int at = -1;
        if (f.getExpression() instanceof ColumnExpression) {
          ColumnExpression c = (ColumnExpression) f.getExpression();
          String qualified = c.getQualifiedName();
          for (int k = 0; k < tableKeys.length && at < 0; k++) {
            at = tableKeys[k].equalsIgnoreCase(c.getName()) || tableKeys[k].equalsIgnoreCase(qualified)
                || (qualified == null && tableColumns[k].getName().equalsIgnoreCase(c.getName())) ? k : -1;
          }
          keys[i] = at >= 0 ? tableKeys[at] : qualified != null ? qualified : c.getName();
        }
        ColumnDefinition def = at < 0 ? null : tableColumns[at];
        columns[i] = def != null && def.getName().equalsIgnoreCase(f.getName()) ? def
            : new ColumnDefinition(f.getName(), def == null ? Types.VARCHAR : def.getType(), def == null ? 0 : def.getSize());
      }
      return toRows(columns, keys, rows);
    }

    /**
     * Runs the builder on settings for the statement and returns them with the rows it emitted.
     */
    private ProviderSettings execute(XeroRequestBuilder builder, SqlStatement st, XeroQueryBuilder qb,
                                      XeroDataMap request, ProviderListener listener) throws XeroException {
      ProviderSettings settings = new ProviderSettings(request, conn.getProperties());
      settings.setObject("connection", conn);
      settings.setObject("query", st);
      settings.setObject("queryBuilder", qb);
      settings.setObject("listener", listener);
      builder.execute(settings);
      return settings;
    }

    private static String[] names(ColumnDefinition[] columns) {
      String[] names = new String[columns.length];
      for (int i = 0; i < columns.length; i++) {
        names[i] = columns[i].getName();
      }
      return names;
    }

    /**
     * The rows as a result set: column i holds each row's value of keys[i], as text.
     */
    private static RowWriter toRows(ColumnDefinition[] columns, String[] keys, List<XeroDataMap> rows) {
      RowWriter w = new RowWriter();
      w.setColumns(columns);
      for (XeroDataMap row : rows) {
        Vector<Object> values = new Vector<>();
        for (String key : keys) {
          values.add(row.get(key));
        }
        w.addRow(values);
      }
      return w;
    }
  }
}
