/*
 * Runs SQL end to end through XeroConnection against an HTTP server that XeroStandIn starts on a
 * local port. One server and one connection open before all tests and are shared, so tests give
 * rows random-suffixed names and filter by the IDs their INSERTs return. The rows helper runs each
 * statement through the connection's executor and copies every result row into an ordered map of
 * column name to value, which column reduces to text. Tests cover numbered line columns, WHERE,
 * joins, paging, the Files, Assets and Projects tables, error messages, rate limiting and the
 * command-line entry point.
 */
package SelmeZo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SQL run through XeroConnection against the stand-in Xero API: writes, reads, paging, nested
 * lines, the Files, Assets and Projects APIs, errors and the command-line start.
 */
class XeroConnectionTest {
  /**
   * The tenant passed as TenantId in every connection string.
   */
  private static final String TENANT = "11111111-2222-3333-4444-555555555555";

  private static XeroStandIn server;

  private static String props;

  private static XeroConnection conn;

  @BeforeAll
  static void startStandIn() throws Exception {
    server = XeroStandIn.start(0, 0);
    // This user gives ProjectsUsers the row the project test reads its userId from.
    server.addUser("Ann Lee <ann@example.com>");
    // Connection properties are name=value pairs separated by ';', and BaseUrl takes the port the
    // server reports.
    props = "OAuthAccessToken=t;TenantId=" + TENANT + ";BaseUrl=http://127.0.0.1:" + server.getPort();
    conn = new XeroConnection(props);
  }

  @AfterAll
  static void stopStandIn() {
    // Stops the shared server after the last test.
    server.stop();
  }

  private static List<Map<String, Object>> rows(XeroConnection c, String sql) throws XeroException {
    // run(null) gives the result rows; each row becomes a LinkedHashMap in column order, and close
    // runs even when a read throws.
    ResultRows r = c.getExecutor().prepare(c, 1, sql).run(null);
    List<Map<String, Object>> out = new ArrayList<>();
    try {
      while (r.next()) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < r.getColumnCount(); i++) {
          row.put(r.getColumns()[i].getName(), r.getObject(i));
        }
        out.add(row);
      }
    } finally {
      r.close();
    }
    return out;
  }

  private static List<Map<String, Object>> rows(String sql) throws XeroException {
    return rows(conn, sql);
  }

  /** The column's values over all rows, as text. */
  private static List<String> column(List<Map<String, Object>> rows, String name) {
    List<String> values = new ArrayList<>();
    for (Map<String, Object> row : rows) {
      // String.valueOf writes a missing or null value as the text null.
      values.add(String.valueOf(row.get(name)));
    }
    return values;
  }

  private static String unique(String prefix) {
    // Eight characters of a random UUID keep names apart on the shared server across tests.
    return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
  }

  private static String newContact(String prefix) throws XeroException {
    // INSERT returns the created row, whose ContactID is the new contact's key.
    return (String) rows("INSERT INTO Contacts (Name) VALUES ('" + unique(prefix) + "')").get(0).get("ContactID");
  }

  /** An ACCREC invoice with one line; returns its InvoiceID. */
  private static String newInvoice(String contactId, String status, String line, int qty, int unit)
      throws XeroException {
    // The LineItem_ columns fill one line in the same row as the invoice fields, and the first
    // returned row holds the InvoiceID.
    return (String) rows("INSERT INTO Invoices (Type, Contact_ContactID, Status, LineItem_Description, "
        + "LineItem_Quantity, LineItem_UnitAmount) VALUES ('ACCREC', '" + contactId + "', '" + status + "', '"
        + line + "', " + qty + ", " + unit + ")").get(0).get("InvoiceID");
  }

  @Test
  void invoiceWithLinesIsWrittenUpdatedAndDeleted() throws Exception {
    String cid = newContact("Lines buyer");
    // The #1 and #2 suffixes number the lines, and the insert returns one row per line.
    List<Map<String, Object>> created = rows("INSERT INTO Invoices (Type, Contact_ContactID, Status, "
        + "LineItem_Description#1, LineItem_Quantity#1, LineItem_UnitAmount#1, LineItem_Description#2, "
        + "LineItem_Quantity#2, LineItem_UnitAmount#2) VALUES ('ACCREC', '" + cid + "', 'AUTHORISED', "
        + "'Widget', 2, 50, 'Gadget', 1, 80)");
    String id = (String) created.get(0).get("InvoiceID");
    // Each line row's Id is its line number, a bar and the InvoiceID.
    assertEquals(List.of("1|" + id, "2|" + id), column(created, "Id"));
    assertEquals(List.of("Widget", "Gadget"), column(created, "LineItem_Description"));
    // Total belongs to the invoice: 2 × 50 + 1 × 80 = 180.00, repeated on both line rows.
    assertEquals(List.of("180.00", "180.00"), column(created, "Total"));

    List<Map<String, Object>> second = rows("SELECT Id, LineItem_Description FROM Invoices WHERE Id = '2|" + id + "'");
    assertEquals(List.of(Map.of("Id", "2|" + id, "LineItem_Description", "Gadget")), second);

    // An update keyed by InvoiceID reaches every line row of that invoice.
    rows("UPDATE Invoices SET Status = 'SUBMITTED' WHERE InvoiceID = '" + id + "'");
    assertEquals(List.of("SUBMITTED", "SUBMITTED"),
        column(rows("SELECT Status FROM Invoices WHERE InvoiceID = '" + id + "'"), "Status"));

    // The delete reports one affected row for the invoice, not one per line, and afterwards no
    // line rows remain.
    assertEquals(List.of(Map.of("AffectedRows", 1)), rows("DELETE FROM Invoices WHERE InvoiceID = '" + id + "'"));
    assertTrue(rows("SELECT Id FROM Invoices WHERE InvoiceID = '" + id + "'").isEmpty());
  }

  @Test
  void invoiceWithoutLinesReturnsItsRow() throws Exception {
    String cid = newContact("No lines");
    // An invoice with no line columns still comes back as one row.
    List<Map<String, Object>> created = rows("INSERT INTO Invoices (Type, Contact_ContactID) VALUES ('ACCREC', '" + cid + "')");
    assertEquals(1, created.size());
    String id = (String) created.get(0).get("InvoiceID");
    assertEquals(List.of(id), column(rows("SELECT InvoiceID FROM Invoices WHERE Contact_ContactID = '" + cid + "'"), "InvoiceID"));
  }

  @Test
  void whereOnStatusAndTotalSelectsInvoices() throws Exception {
    String cid = newContact("Where buyer");
    String big = newInvoice(cid, "AUTHORISED", "Big", 2, 90);
    String small = newInvoice(cid, "AUTHORISED", "Small", 1, 28);

    // Big totals 2 × 90 = 180 and passes Total > 100, while Small totals 28 and fails. Invoices
    // from other tests may also match, so only membership is checked.
    List<Map<String, Object>> found = rows("SELECT InvoiceID, Total FROM Invoices WHERE Status = 'AUTHORISED' AND Total > 100");
    assertTrue(found.contains(Map.of("InvoiceID", big, "Total", "180.00")), found.toString());
    assertFalse(column(found, "InvoiceID").contains(small));
  }

  @Test
  void journalsPageAndLimitOffsetCrossThePage() throws Exception {
    String cid = newContact("Journal buyer");
    // The loop ensures there are more than 100 journals, as the next assertion requires.
    for (int i = 0; i < 101; i++) {
      newInvoice(cid, "DRAFT", "J" + i, 1, 1);
    }

    // Journal numbers run 1..N in the tenant; the second page must continue without gaps or repeats
    List<String> numbers = column(rows("SELECT JournalNumber FROM Journals"), "JournalNumber");
    assertTrue(numbers.size() > 100, "rows: " + numbers.size());
    for (int i = 0; i < numbers.size(); i++) {
      assertEquals(String.valueOf(i + 1), numbers.get(i));
    }
    // OFFSET 98 skips journals 1 to 98, and LIMIT 3 returns 99, 100 and 101 across the page
    // boundary.
    assertEquals(List.of("99", "100", "101"),
        column(rows("SELECT JournalNumber FROM Journals LIMIT 3 OFFSET 98"), "JournalNumber"));
    // an offset past the whole first page still follows the paging token
    assertEquals(List.of("101"), column(rows("SELECT JournalNumber FROM Journals LIMIT 1 OFFSET 100"), "JournalNumber"));
  }

  @Test
  void joinPairsInvoicesWithTheirContacts() throws Exception {
    String name = unique("Joined");
    // The contact's unique name lets the first join match exactly one pair.
    String cid = (String) rows("INSERT INTO Contacts (Name) VALUES ('" + name + "')").get(0).get("ContactID");
    String iid = newInvoice(cid, "DRAFT", "Joined line", 1, 1);
    String other = newInvoice(newContact("Not joined"), "DRAFT", "Other line", 1, 1);
    String join = "SELECT i.InvoiceID, c.Name FROM Invoices i JOIN Contacts c ON i.Contact_ContactID = c.ContactID WHERE ";

    // Filtering on c.Name gives only this contact's invoice, paired with the name read from
    // Contacts.
    assertEquals(List.of(Map.of("InvoiceID", iid, "Name", name)), rows(join + "c.Name = '" + name + "'"));
    // A condition over both tables is applied to the combined rows only
    assertEquals(List.of(iid, other), column(rows(join + "c.Name = '" + name + "' OR i.InvoiceID = '" + other + "'"),
        "InvoiceID"));
  }

  @Test
  void contactGroupMembersAreAddedRenamedAndRemoved() throws Exception {
    String c1 = newContact("Member one");
    String c2 = newContact("Member two");
    String name = unique("Group");
    // An insert with only Name creates the group, and inserts with its ContactGroupID and a
    // Contact_ContactID add members, one row per member.
    String gid = (String) rows("INSERT INTO ContactGroups (Name) VALUES ('" + name + "')").get(0).get("ContactGroupID");
    rows("INSERT INTO ContactGroups (ContactGroupID, Contact_ContactID) VALUES ('" + gid + "', '" + c1 + "')");
    rows("INSERT INTO ContactGroups (ContactGroupID, Contact_ContactID) VALUES ('" + gid + "', '" + c2 + "')");
    String where = " FROM ContactGroups WHERE ContactGroupID = '" + gid + "'";
    assertEquals(List.of(c1, c2), column(rows("SELECT *" + where), "Contact_ContactID"));

    // Id 1|gid addresses the first member row, and setting Name renames the group itself, as the
    // later select shows on the remaining row.
    rows("UPDATE ContactGroups SET Name = '" + name + " 2' WHERE Id = '1|" + gid + "'");
    // Id 2|gid removes only the second member, c2.
    assertEquals(List.of(Map.of("AffectedRows", 1)), rows("DELETE FROM ContactGroups WHERE Id = '2|" + gid + "'"));

    List<Map<String, Object>> left = rows("SELECT Id, Name, Contact_ContactID" + where);
    assertEquals(List.of(Map.of("Id", "1|" + gid, "Name", name + " 2", "Contact_ContactID", c1)), left);
  }

  @Test
  void historyNoteIsAddedToAnInvoice() throws Exception {
    String iid = newInvoice(newContact("History buyer"), "DRAFT", "Note", 1, 5);
    // An insert into HistoryInvoices with an InvoiceID adds a note to that invoice.
    rows("INSERT INTO HistoryInvoices (InvoiceID, Details) VALUES ('" + iid + "', 'Called')");

    List<Map<String, Object>> history = rows("SELECT * FROM HistoryInvoices WHERE InvoiceID = '" + iid + "'");
    assertEquals(1, history.size());
    assertEquals(iid, history.get(0).get("InvoiceID"));
    assertEquals("Called", history.get(0).get("Details"));
  }

  @Test
  void accountStatusMustBeUpdatedAlone() throws Exception {
    // The random code lies between 100000 and 999998, which keeps it apart from codes made earlier
    // on the shared server.
    String code = String.valueOf(100000 + (int) (Math.random() * 899999));
    String aid = (String) rows("INSERT INTO Accounts (Code, Name, Type) VALUES ('" + code + "', '"
        + unique("Account") + "', 'EXPENSE')").get(0).get("AccountID");
    String where = " WHERE AccountID = '" + aid + "'";

    // Status alone may be updated.
    rows("UPDATE Accounts SET Status = 'ARCHIVED'" + where);
    assertEquals(List.of("ARCHIVED"), column(rows("SELECT Status FROM Accounts" + where), "Status"));

    XeroException e = assertThrows(XeroException.class,
        () -> rows("UPDATE Accounts SET Status = 'ACTIVE', Name = 'X'" + where));
    assertTrue(e.getMessage().contains("Please update only the Status field"), e.getMessage());
  }

  @Test
  void payslipEarningsLineIsDeletedByLineId() throws Exception {
    // The #1 and #2 groups each add one earnings line to a single payslip, whose PayslipID the
    // first returned row carries.
    List<Map<String, Object>> created = rows("INSERT INTO PaySlipEarningsLines (EmployeeID, EarningsRateID#1, "
        + "NumberOfUnits#1, RatePerUnit#1, EarningsRateID#2, NumberOfUnits#2, RatePerUnit#2) "
        + "VALUES ('e1', 'r1', 8, 30, 'r2', 2, 45)");
    assertEquals(List.of("r1", "r2"), column(created, "EarningsRateID"));
    String psid = (String) created.get(0).get("PayslipID");

    // Id 1|psid deletes the first line only.
    rows("DELETE FROM PaySlipEarningsLines WHERE Id = '1|" + psid + "'");
    List<Map<String, Object>> left = rows("SELECT EarningsRateID, NumberOfUnits, RatePerUnit "
        + "FROM PaySlipEarningsLines WHERE PayslipID = '" + psid + "'");
    // Numbers come back as text, 2 and 45.
    assertEquals(List.of(Map.of("EarningsRateID", "r2", "NumberOfUnits", "2", "RatePerUnit", "45")), left);
  }

  @Test
  void fileIsRenamedAndAssociated() throws Exception {
    // Files rows are keyed by Id, which the insert returns.
    String fid = (String) rows("INSERT INTO Files (Name, FolderId) VALUES ('a.txt', 'inbox')").get(0).get("Id");
    rows("UPDATE Files SET Name = 'b.txt' WHERE Id = '" + fid + "'");
    assertEquals(List.of("b.txt"), column(rows("SELECT Name FROM Files WHERE Id = '" + fid + "'"), "Name"));

    String cid = newContact("File owner");
    // The association links the file to the contact by its ID, and ObjectGroup and ObjectType read
    // back as given.
    rows("INSERT INTO Associations (FileId, ObjectId, ObjectGroup, ObjectType) VALUES ('" + fid + "', '"
        + cid + "', 'Contact', 'Business')");
    List<Map<String, Object>> links = rows("SELECT FileId, ObjectId, ObjectGroup, ObjectType "
        + "FROM Associations WHERE FileId = '" + fid + "'");
    assertEquals(List.of(Map.of("FileId", fid, "ObjectId", cid, "ObjectGroup", "Contact", "ObjectType", "Business")), links);

    // With Schema=Files an ObjectId alone addresses the object's associations
    assertEquals(List.of(Map.of("FileId", fid, "ObjectId", cid)), rows(new XeroConnection(props + ";Schema=Files"),
        "SELECT FileId, ObjectId FROM Associations WHERE ObjectId = '" + cid + "'"));
    // The delete names the link by both FileId and ObjectId, and afterwards the file has no
    // associations.
    rows("DELETE FROM Associations WHERE FileId = '" + fid + "' AND ObjectId = '" + cid + "'");
    assertTrue(rows("SELECT ObjectId FROM Associations WHERE FileId = '" + fid + "'").isEmpty());
  }

  @Test
  void assetsAreListedOverEveryStatus() throws Exception {
    String name = unique("Laptop");
    // Only assetName and assetNumber are given, and the new asset reads back with status Draft.
    rows("INSERT INTO Assets (assetName, assetNumber) VALUES ('" + name + "', 'FA-1')");

    // No status filter is given, yet the Draft asset appears among the listed assets.
    List<Map<String, Object>> assets = rows("SELECT assetName, assetStatus FROM Assets");
    assertTrue(assets.contains(Map.of("assetName", name, "assetStatus", "Draft")), assets.toString());
  }

  @Test
  void projectGetsTaskAndTimeAndIsClosed() throws Exception {
    String cid = newContact("Project client");
    // Each insert returns its new key: projectId here, and taskId for the task below.
    String pid = (String) rows("INSERT INTO Projects (contactId, name, estimate_value) VALUES ('" + cid
        + "', 'Web', 1200)").get(0).get("projectId");
    String tid = (String) rows("INSERT INTO Tasks (projectId, name, rate_value, chargeType) VALUES ('" + pid
        + "', 'Design', 50, 'TIME')").get(0).get("taskId");
    String uid = (String) rows("SELECT userId FROM ProjectsUsers").get(0).get("userId");
    rows("INSERT INTO Time (projectId, taskId, userId, dateUtc, duration, description) VALUES ('" + pid + "', '"
        + tid + "', '" + uid + "', '2026-12-01', 60, 'x')");

    List<Map<String, Object>> time = rows("SELECT taskId, userId, duration FROM Time WHERE projectId = '" + pid + "'");
    // duration comes back as the text 60.
    assertEquals(List.of(Map.of("taskId", tid, "userId", uid, "duration", "60")), time);

    // Setting status to CLOSED leaves name and estimate_value as they were; they read back as Web
    // and 1200.
    rows("UPDATE Projects SET status = 'CLOSED' WHERE projectId = '" + pid + "'");
    List<Map<String, Object>> project = rows("SELECT name, status, estimate_value FROM Projects WHERE projectId = '" + pid + "'");
    assertEquals(List.of(Map.of("name", "Web", "status", "CLOSED", "estimate_value", "1200")), project);
  }

  @Test
  void insertSelectAddsOneLinePerInvoice() throws Exception {
    String cid = newContact("Multi buyer");
    String i1 = newInvoice(cid, "DRAFT", "A", 1, 1);
    String i2 = newInvoice(cid, "DRAFT", "B", 1, 1);

    // Each VALUES row adds one line to the invoice named in its first column, and the result lists
    // those invoice IDs under id.
    List<Map<String, Object>> result = rows("INSERT INTO Invoices (InvoiceID, LineItem_Description, LineItem_Quantity, "
        + "LineItem_UnitAmount) SELECT i, d, q, u FROM (VALUES ('" + i1 + "', 'Ink', 1, 7), ('" + i2
        + "', 'Pens', 2, 3)) AS v(i, d, q, u)");
    assertEquals(List.of(i1, i2), column(result, "id"));

    String lines = "SELECT LineItem_Description, LineItem_Quantity FROM Invoices WHERE InvoiceID = '";
    // Each invoice now has its original line followed by the added one.
    assertEquals(List.of(Map.of("LineItem_Description", "A", "LineItem_Quantity", "1"),
        Map.of("LineItem_Description", "Ink", "LineItem_Quantity", "1")), rows(lines + i1 + "'"));
    assertEquals(List.of(Map.of("LineItem_Description", "B", "LineItem_Quantity", "1"),
        Map.of("LineItem_Description", "Pens", "LineItem_Quantity", "2")), rows(lines + i2 + "'"));
  }

  @Test
  void apiErrorsBecomeXeroExceptions() throws Exception {
    XeroException contact = assertThrows(XeroException.class, () -> rows("INSERT INTO Contacts (Name) VALUES ('')"));
    // A validation error reads as a number, a colon and the API's text, while the Files error
    // below has a different form.
    assertEquals("10: A validation exception occurred: The contact name must be specified.", contact.getMessage());

    XeroException file = assertThrows(XeroException.class, () -> rows("INSERT INTO Files (Name) VALUES ('')"));
    assertEquals("Name is required: The Name field must not be empty.", file.getMessage());

    String cid = newContact("Orphan");
    // An unknown group ID gives an error whose message includes 404.
    XeroException missing = assertThrows(XeroException.class, () -> rows("INSERT INTO ContactGroups "
        + "(ContactGroupID, Contact_ContactID) VALUES ('00000000-0000-0000-0000-000000000001', '" + cid + "')"));
    assertTrue(missing.getMessage().contains("404"), missing.getMessage());

    XeroException update = assertThrows(XeroException.class,
        () -> rows("UPDATE Files SET Name = 'x' WHERE Id = '00000000-0000-0000-0000-000000000009'"));
    // An update to a missing file carries the server's NotFound text.
    assertEquals("NotFound: The resource you're looking for cannot be found", update.getMessage());
    // An association to a missing file also throws.
    assertThrows(XeroException.class, () -> rows("INSERT INTO Associations (FileId, ObjectId, ObjectGroup, ObjectType) "
        + "VALUES ('00000000-0000-0000-0000-000000000009', '" + cid + "', 'Contact', 'Business')"));
  }

  @Test
  void rateLimitedRequestIsSentAgainAfterTheWait() throws Exception {
    // This second server is separate from the shared one and is stopped in finally.
    XeroStandIn limited = XeroStandIn.start(0, 1, 1000);
    try {
      XeroConnection c = new XeroConnection("OAuthAccessToken=t;TenantId=" + TENANT + ";BaseUrl=http://127.0.0.1:"
          + limited.getPort());
      // One request a second, from the start of a second: the read is refused, waits and is sent again
      Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
      // The sleep lands about 20 ms into a new second: at 300 ms past a second, for example, it
      // waits 1000 − 300 + 20 = 720 ms. The insert then opens that second's allowance.
      rows(c, "INSERT INTO Contacts (Name) VALUES ('Paced')");
      // Only Paced is listed, because this server holds no other contact.
      assertEquals(List.of(Map.of("Name", "Paced")), rows(c, "SELECT Name FROM Contacts"));
    } finally {
      limited.stop();
    }
  }

  @Test
  void startPrintsHeaderAndRows() throws Exception {
    String name = unique("Printed");
    rows("INSERT INTO Contacts (Name) VALUES ('" + name + "')");

    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is swapped for a UTF-8 buffer and restored in finally, so later output goes to
    // the console again.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      // Start.main takes the connection properties and one SQL statement.
      Start.main(new String[] {props, "SELECT Name FROM Contacts WHERE Name = '" + name + "'"});
    } finally {
      System.setOut(old);
    }
    // The output is the header line, then one line per row.
    assertEquals(List.of("Name", name), out.toString(StandardCharsets.UTF_8).lines().toList());
  }
}
