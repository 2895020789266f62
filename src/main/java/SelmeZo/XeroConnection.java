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
   * the subqueries of its IN conditions, splits it per slice value, and runs each part through a
   * XeroRequestBuilder.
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
        ResultRows rows = new ResultRows(run(new SqlStatement(c.getSubquery()), listener));
        List<String> values = new ArrayList<>();
        while (rows.next()) {
          Object v = rows.getObject(0);
          if (v != null && !values.contains(v.toString())) {
            values.add(v.toString());
          }
        }
        c.setInValues(values);
      }
    }

    /**
     * Runs one statement on its table. A SELECT pages while its last row carries "rows@next";
     * unless the table's query builder took the whole WHERE (hasRowLimit), the WHERE, OFFSET and
     * LIMIT are applied here to the rows.
     */
    private DataResultSet runOne(SqlStatement st, ProviderListener listener) throws XeroException {
      String table = st.getQuery().getTableName();
      XeroQueryBuilder qb = XeroQueryBuilder.forTable(conn, null, null, table, true, true);
      ColumnDefinition[] tableColumns = XeroQueryBuilder.getColumns(conn, null, null, table);
      StatementType type = st.getType();

      XeroDataMap request = new XeroDataMap();
      request.putAll(qb.getOptions());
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
        if (builder.cacheFactory != null) {
          return builder.cacheFactory.getWriter();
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
        ProviderSettings run = execute(new XeroRequestBuilder(), st, qb, req, listener);
        List<XeroDataMap> page = run.getOutputRows();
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
        token = run.getNextToken();
        if (Utils.isEmpty(token) || (limit > 0 && rows.size() >= (filter ? offset : 0) + limit)) {
          break;
        }
      }
      if (filter) {
        rows = rows.subList(Math.min(offset, rows.size()), rows.size());
      }
      if (limit > 0 && rows.size() > limit) {
        rows = rows.subList(0, limit);
      }

      XeroFieldList<XeroField> fields = select.getFields();
      if (fields.isEmpty() || "*".equals(fields.get(0).getName())) {
        return toRows(tableColumns, names(tableColumns), rows);
      }
      ColumnDefinition[] columns = new ColumnDefinition[fields.size()];
      String[] keys = new String[fields.size()];
      for (int i = 0; i < fields.size(); i++) {
        XeroField f = fields.get(i);
        keys[i] = f.getExpression() instanceof ColumnExpression ? ((ColumnExpression) f.getExpression()).getName() : f.getName();
        int at = new FieldMapping(tableColumns).indexOf(keys[i]);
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
