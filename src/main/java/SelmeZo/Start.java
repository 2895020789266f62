package SelmeZo;

/**
 * Runs one SQL statement from the command line and prints its rows tab-separated, the column names
 * first. args[0]: the connection properties ("OAuthAccessToken=...;TenantId=...;BaseUrl=..."),
 * args[1]: the SQL statement.
 */
public class Start {
  public static void main(String[] args) {
    if (args.length != 2) {
      System.err.println("Usage: Start \"<connection properties>\" \"<SQL statement>\"");
      System.exit(2);
    }

    try {
      XeroConnection conn = new XeroConnection(args[0]);
      ResultRows rows = conn.getExecutor().prepare(conn, 1, args[1]).run(null);
      try {
        ColumnDefinition[] columns = rows.getColumns();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < rows.getColumnCount(); i++) {
          line.append(i > 0 ? "\t" : "").append(columns[i].getName());
        }
        System.out.println(line);

        while (rows.next()) {
          line.setLength(0);
          for (int i = 0; i < rows.getColumnCount(); i++) {
            Object value = rows.getObject(i);
            line.append(i > 0 ? "\t" : "").append(value == null ? "NULL" : value);
          }
          System.out.println(line);
        }
      } finally {
        rows.close();
      }
    } catch (XeroException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
