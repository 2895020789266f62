/*
 * Each test builds its objects directly and asserts the exact strings, counts or exceptions they
 * produce. The where helper rebuilds the table's builder and request on every call and leaves them
 * in the qb and request fields, so the assertions after a call read that call's state. The error
 * helper turns the outcome of processErrorResponse into one comparable string. The reader tests
 * collect rows through Emit, and the sender test runs a local server on the port it reports and
 * stops it in finally.
 */
package SelmeZo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Rules the provider's jobs rest on: value map, string helpers, where builder, error answers,
 * readers, writers and the HTTP sender.
 */
class ProviderRulesTest {
  /** Emits each row a reader hands over. */
  private static final class Emit implements ProviderListener {
    /**
     * Batches are ignored; only single rows reach the output.
     */
    @Override
    public void onRows(ArrayList<XeroDataMap> rows) {
    }

    @Override
    public void onRow(ProviderSettings s) {
      // Emits each delivered row so the test can read it back from getOutputRows.
      s.emitRow();
    }
  }

  /**
   * Reads the keys in order, null for a missing one, so one assertEquals checks several values.
   */
  private static List<String> vals(XeroDataMap row, String... keys) {
    List<String> v = new ArrayList<>();
    for (String k : keys) {
      v.add(row.get(k));
    }
    return v;
  }

  /**
   * Two empty maps; used for readers and for processErrorResponse when the action has no settings.
   */
  private static ProviderSettings settings() {
    return new ProviderSettings(new XeroDataMap(), new XeroDataMap());
  }

  @Test
  void dataMapKeysListsAndCopies() {
    XeroDataMap m = new XeroDataMap();
    m.put("Line#", "a");
    m.put("LINE#", "b");
    // Keys ignore case and a trailing # adds a value: two puts of Line# give count 2, the second
    // at index 1, nothing at index 2.
    assertEquals(List.of(2, "b"), List.of(m.count("line"), m.getAt("Line", 1)));
    assertNull(m.getAt("Line", 2));
    // putAt replaces index 1 and appends at index 2, one past the end; get reads index 0.
    m.putAt("line", "B", 1);
    m.putAt("line", "c", 2);
    assertEquals(List.of("a", "B", "c"), List.of(m.get("line"), m.getAt("line", 1), m.getAt("line", 2)));

    XeroDataMap copy = new XeroDataMap();
    copy.put("old", "x");
    // With true, copyValues clears the target first (old is gone) and copies every index; the
    // later change in m does not reach the copy, which still reads a.
    Utils.copyValues(m, copy, true);
    m.putAt("line", "changed", 0);
    assertNull(copy.get("old"));
    assertEquals(List.of(3, "a"), List.of(copy.count("LINE"), copy.get("line")));
    XeroDataMap all = new XeroDataMap();
    all.put("LINE", "z");
    // putAll replaces LINE's single value with copy's three, and a later append to copy does not
    // reach all.
    all.putAll(copy);
    copy.put("line#", "d");
    assertEquals(List.of(3, "a"), List.of(all.count("line"), all.get("line")));

    // A plain put replaces every value of the key, leaving count 1; remove drops them all, and
    // remove("*") empties the map.
    m.put("Line", "one");
    assertEquals(1, m.count("line"));
    m.put("Other", "o");
    m.remove("LINE");
    assertEquals(0, m.count("line"));
    assertEquals("o", m.get("other"));
    m.remove("*");
    assertNull(m.get("other"));
  }

  @Test
  void stringRulesOfTheBuilder() throws Exception {
    // Utils.split gives an empty array for null, while StringUtils.split keeps the two empty
    // trailing parts.
    assertArrayEquals(new String[] {"100", "2"}, Utils.split("100|2", "|"));
    assertArrayEquals(new String[] {"a", "", ""}, StringUtils.split("a||", '|'));
    assertEquals(0, Utils.split(null, "|").length);
    // The values go in literally, so $1 and the backslash stay as given, and {2} stays when no
    // third value exists.
    assertEquals("'a|$1\\' {2}", Utils.format("'{0}|{1}' {2}", new String[] {"a", "$1\\"}));
    assertEquals("d", Utils.orDefault("", "d"));
    // toInt trims spaces and falls back to the default for 1x; toBoolean reads TRUE in any case.
    assertEquals(12, Utils.toInt(" 12 ", 0));
    assertEquals(7, Utils.toInt("1x", 7));
    assertTrue(Utils.toBoolean("TRUE", false));
    assertTrue(Utils.toBoolean("yes", true));

    // sanitizeId keeps letters, digits, - and _ and drops the slash and quote; checkResourceId
    // accepts such an id and throws on a slash or quote.
    assertEquals("ab-1_c", StringUtils.sanitizeId("a/b-1_c'"));
    JsonSendOperation op = new JsonSendOperation();
    op.checkResourceId("Ab-1_2");
    assertThrows(XeroException.class, () -> op.checkResourceId("a/b"));
    assertThrows(XeroException.class, () -> op.checkResourceId("a' OR '1"));
  }

  private XeroQueryBuilder qb;

  private XeroDataMap request;

  /**
   * Each extra key is put with an empty value, which is enough for the date rule that only asks
   * whether the request has the key.
   */
  private String where(String table, String condition, String... keys) throws Exception {
    qb = XeroQueryBuilder.forTable(new XeroConnection("OAuthAccessToken=t"), null, null, table, true, true);
    request = qb.getOptions();
    for (String k : keys) {
      request.put(k, "");
    }
    return qb.build(SqlStatement.parse("SELECT * FROM " + table + " WHERE " + condition).getSelect(),
        new FieldMapping(qb.getColumns()), request);
  }

  @Test
  void whereBuilderSendsWhatTheApiCanFilter() throws Exception {
    // Both conditions go to the API, so the row limit holds and no OR was built.
    assertEquals("Status==\"AUTHORISED\" AND Total>100", where("Invoices", "Status = 'AUTHORISED' AND Total > 100"));
    assertTrue(qb.hasRowLimit());
    assertFalse(qb.isOrClause());

    // Contact_ContactID goes through its xPath to Contact.ContactID as a Guid, the date becomes
    // DateTime(2024,01,31), and TenantId adds no text yet keeps the row limit.
    assertEquals("Contact.ContactID==Guid(\"c1\") AND Date>=DateTime(2024,01,31)",
        where("Invoices", "Contact_ContactID = 'c1' AND Date >= '2024-01-31' AND TenantId = 'x'"));
    assertTrue(qb.hasRowLimit());

    // Both sides are sent, so the OR is kept in parentheses and recorded.
    assertEquals("(Status==\"PAID\" OR Status==\"VOIDED\")", where("Invoices", "Status = 'PAID' OR Status = 'VOIDED'"));
    assertTrue(qb.isOrClause());

    // Nope is no column and the line item condition is not sent, so only Status remains and the
    // row limit is lost.
    assertEquals("Status==\"PAID\"", where("Invoices", "Status = 'PAID' AND Nope = 1 AND LineItem_Description = 'x'"));
    assertFalse(qb.hasRowLimit());
    // An Id condition is never sent, giving empty text.
    assertEquals("", where("Invoices", "Id = '1|i1'"));
    assertFalse(qb.hasRowLimit());
    // TenantId yields empty text, and an OR with an empty side is dropped whole: no text, no row
    // limit, no OR recorded.
    assertEquals("", where("Invoices", "Status = 'PAID' OR TenantId = 't'"));
    assertFalse(qb.hasRowLimit());
    assertFalse(qb.isOrClause());

    // assetStatus has a filterParam, so an equality sets AssetStatusValue instead of text and
    // keeps the row limit; a > on it is refused, the fresh request lacks the key and the limit is
    // lost.
    assertEquals("", where("Assets", "assetStatus = 'Draft'"));
    assertEquals("Draft", request.get("AssetStatusValue"));
    assertTrue(qb.hasRowLimit());
    where("Assets", "assetStatus > 'Draft'");
    assertNull(request.get("AssetStatusValue"));
    assertFalse(qb.hasRowLimit());
  }

  @Test
  void whereBuilderPutsADateBoundIntoItsRequestKey() throws Exception {
    String bound = "UpdatedDateUTC >= '2024-02-01' AND Status = 'PAID'";
    // The request has the updateddateutc key, so the >= bound goes into it and only Status stays
    // in the text; the row limit is lost because the bound is a date key, not a filterParam.
    assertEquals("Status==\"PAID\"", where("Invoices", bound, "updateddateutc"));
    assertEquals("2024-02-01", request.get("updateddateutc"));
    // the API applies the bound loosely, so the rows are checked again
    assertFalse(qb.hasRowLimit());
    // Without the key, the same bound is sent as a where condition.
    assertEquals("UpdatedDateUTC>=DateTime(2024,02,01) AND Status==\"PAID\"", where("Invoices", bound));
  }

  @Test
  void fieldMappingIgnoresCase() throws Exception {
    // Column and property names match in any case; a missing column gives null and type 0, and
    // DATE has 91, java.sql.Types.DATE.
    FieldMapping map = new FieldMapping(
        XeroQueryBuilder.getColumns(new XeroConnection("OAuthAccessToken=t"), null, null, "Invoices"));
    assertEquals("Contact/ContactID", map.getPropertyOf("contact_contactid", "other:xpath"));
    assertEquals("Contact/ContactID", map.getPropertyOf("Contact_ContactID", "OTHER:XPATH"));
    assertNull(map.getPropertyOf("Nope", "other:xPath"));
    assertEquals(91, map.getTypeOf("DATE"));
    assertEquals(0, map.getTypeOf("Nope"));
  }

  /** The message processErrorResponse throws ("limit <wait>: " before a rate-limit one), or null. */
  private static String error(XeroProvider p, XeroException ex, String type, String body, String... headers) {
    // Every answer is status 400 with the given body; headers come as name, value pairs, and an
    // odd last name is dropped.
    HttpResponse response = new HttpResponse();
    response.set(400, body);
    Hashtable<String, String> h = new Hashtable<>();
    if (type != null) {
      h.put("content-type", type);
    }
    for (int i = 0; i + 1 < headers.length; i += 2) {
      h.put(headers[i], headers[i + 1]);
    }
    try {
      // Null means processErrorResponse returned normally; same means it threw ex itself.
      p.processErrorResponse(p.settings == null ? settings() : p.settings, ex, response, h);
      return null;
    } catch (XeroException e) {
      return e == ex ? "same" : e instanceof XeroRateLimitException r
          ? "limit " + r.getRetryWaitMillis() + ": " + e.getMessage() : e.getMessage();
    }
  }

  @Test
  void errorBodiesPickTheirMessage() {
    XeroException bad = new XeroException("x", "HTTP 400 Bad Request");
    String json = "application/json; charset=utf-8";
    // A JSON string body gives an Unknown error message, an object gives type: detail, plain text
    // is trimmed with whitespace runs folded after the exception's message, and an empty body
    // points to the log file.
    assertEquals("Unknown error: say \"no\"", error(new JsonSendOperation(), bad, json, "\"say \\\"no\\\"\""));
    assertEquals("T: D", error(new JsonSendOperation(), bad, json, "{\"type\":\"T\",\"detail\":\"D\"}"));
    assertEquals("HTTP 400 Bad Request: a b", error(new JsonSendOperation(), bad, "text/plain", " a \n  b "));
    assertEquals("HTTP 400 Bad Request: Please refer to the log file for more information.",
        error(new JsonSendOperation(), bad, null, ""));

    // A second error of the same action does not take the first one's message
    JsonSendOperation twice = new JsonSendOperation();
    // The second error takes its own plain-text message, not the earlier T: D.
    assertEquals("T: D", error(twice, bad, json, "{\"type\":\"T\",\"detail\":\"D\"}"));
    assertEquals("HTTP 400 Bad Request: a b", error(twice, bad, "text/plain", " a \n  b "));

    // ignoreNotFound true (a read or delete) lets a 404 pass; false turns it into an error
    XeroException notFound = new XeroException("x", "HTTP 404 Not Found");
    // The 404 becomes an error carrying the body's detail unless ignoreNotFound is set.
    assertEquals("gone", error(new JsonSendOperation(), notFound, json, "{\"detail\":\"gone\"}"));
    JsonSendOperation read = new JsonSendOperation();
    read.ignoreNotFound = true;
    assertNull(error(read, notFound, json, "{\"detail\":\"gone\"}"));
  }

  @Test
  void rateLimitAnswersByProblem() {
    XeroRateLimitException limit = new XeroRateLimitException("x", "HTTP 429 Too Many Requests");
    // With no x-rate-limit-problem header the limit exception is rethrown as is; day gives the
    // daily message, and concurrent a retry with wait 0 for the retry-after value soon.
    assertEquals("same", error(new JsonSendOperation(), limit, "text/plain", "slow down"));
    assertEquals("Exceeded daily Xero request limit, please see the 'Xero API limits' section in the "
        + "documentation for advice", error(new JsonSendOperation(), limit, null, "", "x-rate-limit-problem", "day"));
    assertEquals("limit 0: Exceeded concurrent limit, try increasing RetryWaitTime", error(new JsonSendOperation(),
        limit, null, "", "x-rate-limit-problem", "concurrent", "retry-after", "soon"));

    // With RetryDailyLimit true, the daily problem turns into a retry, and retry-after 30 gives a
    // 30000 ms wait.
    JsonSendOperation retrying = new JsonSendOperation();
    XeroDataMap props = new XeroDataMap();
    props.put("RetryDailyLimit", "true");
    retrying.settings = new ProviderSettings(new XeroDataMap(), props);
    assertEquals("limit 30000: Exceeded daily limit, try increasing RetryWaitTime",
        error(retrying, limit, null, "", "x-rate-limit-problem", "day", "retry-after", "30"));
  }

  @Test
  void urlEncodeWritesUtf8BytesAsTwoHexDigits() {
    // Each UTF-8 byte outside the kept set becomes % and two upper-case hex digits, so the
    // accented letter gives two escapes and NUL gives %00, while ' and ~ stay.
    assertEquals("a%20b%0A%22%C3%A9%00%2F'~", new JsonSendOperation().urlEncode("a b\n\"\u00e9\0/'~"));
  }

  @Test
  void xmlRowsNestAndJoinKeys() throws Exception {
    ProviderSettings s = settings();
    XmlResponseReader reader = new XmlResponseReader(s);
    reader.setListener(new Emit());
    // One row path nests in the other, so invoices with lines yield a row per line, each with
    // InvoiceID and the comma-joined tracking options.
    reader.addPath(null, "/Response/Invoices/Invoice", true);
    reader.addPath(null, "/Response/Invoices/Invoice/LineItems/LineItem", true);
    reader.addPath("InvoiceID", "/Response/Invoices/Invoice/InvoiceID", false);
    reader.addArrayPath("Options", "/Response/Invoices/Invoice/Tracking/Option");
    reader.setInput("<Response><Invoices><Invoice><InvoiceID>i1</InvoiceID><Tracking><Option>x</Option>"
        + "<Option>y</Option></Tracking><LineItems><LineItem><Code>a</Code>"
        + "</LineItem><lineitem><Code>b</Code></lineitem></LineItems></Invoice><Invoice><InvoiceID>i2</InvoiceID>"
        + "<Contact><ContactID>c2</ContactID><Name>Ann</Name></Contact></Invoice></Invoices></Response>");
    reader.parse();
    List<XeroDataMap> rows = s.getOutputRows();
    // Two rows come from i1's lines (lineitem matches in any case) and one from i2, which has no
    // lines; its Contact texts appear as Contact_ContactID and Contact_Name.
    assertEquals(3, rows.size());
    // each line repeats its invoice's values
    assertEquals(List.of("i1", "a", "x,y"), vals(rows.get(0), "InvoiceID", "Code", "options"));
    assertEquals(List.of("i1", "b", "x,y"), vals(rows.get(1), "InvoiceID", "Code", "Options"));
    // an invoice without lines is a row itself
    assertEquals(List.of("i2", "c2", "Ann"), vals(rows.get(2), "InvoiceID", "Contact_ContactID", "Contact_Name"));
  }

  @Test
  void jsonReaderAndWriters() throws Exception {
    ProviderSettings s = settings();
    JsonResponseReader reader = new JsonResponseReader(s);
    reader.setListener(new Emit());
    reader.setFlatten(true);
    // With flatten, nested keys join with dots, array items take their index, and keys read back
    // in any case.
    reader.parse("{\"title\":\"t\",\"fieldValidationErrors\":[{\"title\":\"x\",\"m\":{\"k\":1}},{\"title\":\"y\"}]}", "/");
    XeroDataMap flat = s.getOutputRows().get(0);
    assertEquals(List.of("t", "x", "1", "y"), vals(flat, "title", "fieldValidationErrors.0.title",
        "fieldValidationErrors.0.m.k", "FIELDVALIDATIONERRORS.1.TITLE"));

    ProviderSettings items = settings();
    reader = new JsonResponseReader(items);
    reader.setListener(new Emit());
    reader.addPath(null, "/items", true);
    reader.addPath("name", "/items/assetName", false);
    reader.addArrayPath("tags", "/items/tags");
    // The second answer has no items array yet still gives a row named Single, and both parses add
    // to one output.
    reader.parse("{\"items\":[{\"assetName\":\"A\",\"tags\":[\"p\",\"q\"]},{\"assetName\":\"B\"}]}", "/");
    reader.parse("{\"assetName\":\"Single\"}", "/");
    List<XeroDataMap> out = items.getOutputRows();
    assertEquals(List.of("A", "p,q", "B", "Single"),
        List.of(out.get(0).get("name"), out.get(0).get("tags"), out.get(1).get("name"), out.get(2).get("name")));

    JsonWriter w = new JsonWriter();
    w.write("/json/a/b", "x", JsonValueType.STRING);
    // The double slash is skipped, 5.10 keeps its digits, list[1] leaves null at index 0, a second
    // write to a/b replaces x, and a non-numeric NUMBER is written as a string.
    w.write("/json//a/n", "5.10", JsonValueType.NUMBER);
    w.write("/json/list[1]/v", "y", JsonValueType.STRING);
    w.write("/json/a/b", "7", JsonValueType.STRING);
    w.write("/json/odd", "abc", JsonValueType.NUMBER);
    assertEquals("{\"a\":{\"b\":\"7\",\"n\":5.10},\"list\":[null,{\"v\":\"y\"}],\"odd\":\"abc\"}", w.toString());

    XmlNode x = new XmlNode();
    // The same index shares one LineItem, so Code joins Quantity under LineItem[1]; the Reference
    // text is escaped.
    x.add("/Invoices/Invoice/LineItems/LineItem[1]/Quantity", "2");
    x.add("/Invoices/Invoice/LineItems/LineItem[2]/Quantity", "3");
    x.add("/Invoices/Invoice/LineItems/LineItem[1]/Code", "c");
    x.add("/Invoices/Invoice/Reference", "a<b & 'c\"");
    assertEquals("<Invoices><Invoice><LineItems><LineItem><Quantity>2</Quantity><Code>c</Code></LineItem><LineItem>"
        + "<Quantity>3</Quantity></LineItem></LineItems><Reference>a&lt;b &amp; &apos;c&quot;</Reference></Invoice>"
        + "</Invoices>", x.toString());
    XmlNode single = new XmlNode();
    // With setSingle, a second value for a filled Id adds a sibling element.
    single.setSingle(true);
    single.add("/C/Id", "1");
    single.add("/C/Id", "2");
    assertEquals("<C><Id>1</Id><Id>2</Id></C>", single.toString());
  }

  @Test
  void senderKeepsTheErrorAnswer() throws Exception {
    XeroStandIn server = XeroStandIn.start(0, 0);
    try {
      XeroDataMap settings = new XeroDataMap();
      // BaseUrl replaces the scheme and host of the set URL and keeps its path.
      settings.put("BaseUrl", "http://127.0.0.1:" + server.getPort() + "/");
      HttpHeaders headers = new HttpHeaders(settings, new XeroDataMap());
      headers.setUrl("https://api.xero.com/api.xro/2.0/Contacts");
      assertEquals("http://127.0.0.1:" + server.getPort() + "/api.xro/2.0/Contacts", headers.getUrl());
      HttpRequestSender sender = new HttpRequestSender(headers);
      HttpResponse response = new HttpResponse();
      sender.setResponse(response);
      // The 401 is thrown as a plain XeroException, while the response still keeps the status, the
      // body and the headers.
      XeroException e = assertThrows(XeroException.class, sender::get);
      assertFalse(e instanceof XeroRateLimitException);
      assertEquals("HTTP 401 Unauthorized", e.getMessage());
      assertEquals(401, response.getStatus());
      assertTrue(response.getBody().contains("AuthenticationUnsuccessful"), response.getBody());
      assertEquals("application/json", sender.getResponseInfo().get("content-type"));
      assertEquals("Bearer", sender.getResponseInfo().get("www-authenticate"));
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      server.stop();
    }
  }
}
