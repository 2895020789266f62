/*
 * Passes all paths through one synchronized handler, so calls run one at a time and the per-call
 * fields that route sets describe only the current exchange. route checks the bearer header, the
 * tenant header and a shared rate counter, and then sends XML resources to xmlCall and JSON ones
 * to crud, page or projectsCall. Each Answer, whether returned or thrown, becomes the HTTP
 * response. Records live in maps keyed by tenant, API and resource: XML records as DOM elements of
 * one shared document, JSON records as maps. All of them are lost when the process stops.
 */
package SelmeZo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.*;
import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for the Xero web API, for trying and testing the provider on this machine; it is not
 * the real service. It keeps records in memory, per tenant, and answers the calls the provider makes
 * (XML for /api.xro/2.0 and /payroll.xro/1.0, JSON for /files.xro/1.0, /assets.xro/1.0 and
 * /projects.xro/2.0) with Xero-shaped answers and errors.
 *
 * <pre>java stubs/XeroStandIn.java --port 8089 [--per-minute N] [--user "Name &lt;email&gt;"]...</pre>
 */
public class XeroStandIn {
  private static final String NOT_FOUND = "The resource you're looking for cannot be found";

  // Xero's spelling where Resource minus a trailing "s" does not give it
  private static final Map<String, String[]> NAMES = Map.of(
      "invoices", new String[] {"Invoices", "Invoice"}, "contacts", new String[] {"Contacts", "Contact"},
      "contactgroups", new String[] {"ContactGroups", "ContactGroup"}, "accounts", new String[] {"Accounts", "Account"},
      "journals", new String[] {"Journals", "Journal"}, "payslip", new String[] {"Payslip", "Payslip"});

  // Required: XML elements, each followed by its message; JSON fields
  private static final Map<String, String[]> REQUIRED = Map.ofEntries(
      Map.entry("contacts", new String[] {"Name", "The contact name must be specified."}),
      Map.entry("invoices", new String[] {"Type", "The invoice Type must be specified.", "Contact", "A Contact must be specified"}),
      Map.entry("contactgroups", new String[] {"Name", "The contact group name must be specified."}),
      Map.entry("accounts", new String[] {"Code", "Please enter a Code.", "Name", "Please enter a Name.", "Type", "Please select an account Type."}),
      Map.entry("history", new String[] {"Details", "The Details of a history note must be specified."}),
      Map.entry("files", new String[] {"Name"}), Map.entry("folders", new String[] {"Name"}),
      Map.entry("assets", new String[] {"assetName"}), Map.entry("projects", new String[] {"name", "contactId"}),
      Map.entry("tasks", new String[] {"name"}), Map.entry("time", new String[] {"userId", "taskId", "duration"}));

  private final HttpServer server;
  private final int perMinute;
  private final long windowMillis;
  private final List<Map<String, Object>> users = new ArrayList<>();
  private final Document doc;
  private final Map<String, Map<String, Element>> xml = new HashMap<>();
  private final Map<String, List<Element>> history = new HashMap<>();
  private final Map<String, Map<String, Map<String, Object>>> json = new HashMap<>();
  private final Map<String, Integer> journalNumbers = new HashMap<>();
  private long minute;
  private int minuteCount;

  // The call being answered (one at a time)
  private HttpExchange exchange;
  private String method;
  private String tenant;
  private List<String> path;
  private Map<String, String> query;
  private boolean isJson;

  private XeroStandIn(int port, int perMinute, long windowMillis) throws Exception {
    this.perMinute = perMinute;
    this.windowMillis = windowMillis;
    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  /** Starts a stand-in on 127.0.0.1 (port 0: a free one); requestsPerMinute 0 means no limit. */
  public static XeroStandIn start(int port, int requestsPerMinute) throws Exception {
    return start(port, requestsPerMinute, 60000);
  }

  /** As start(port, requests), with a limit window of windowMillis instead of a minute. */
  public static XeroStandIn start(int port, int requests, long windowMillis) throws Exception {
    XeroStandIn s = new XeroStandIn(port, requests, windowMillis);
    s.server.start();
    return s;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Adds a user, "Name &lt;email&gt;", to the ones GET /projects.xro/2.0/projectsusers lists. */
  public synchronized void addUser(String spec) {
    String[] p = (spec + "<").split("<");
    Map<String, Object> u = new LinkedHashMap<>();
    u.put("userId", UUID.nameUUIDFromBytes(spec.getBytes(UTF_8)).toString());
    u.put("name", p[0].trim());
    u.put("email", p[1].replace(">", "").trim());
    users.add(u);
  }

  public static void main(String[] args) throws Exception {
    int port = 8089;
    int perMinute = 0;
    List<String> userSpecs = new ArrayList<>();
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) {
        port = Integer.parseInt(args[i + 1]);
      } else if (args[i].equals("--per-minute")) {
        perMinute = Integer.parseInt(args[i + 1]);
      } else if (args[i].equals("--user")) {
        userSpecs.add(args[i + 1]);
      } else {
        throw new IllegalArgumentException("Unknown option " + args[i]);
      }
    }
    XeroStandIn s = start(port, perMinute);
    userSpecs.forEach(s::addUser);
    System.out.println("Xero stand-in listening on http://127.0.0.1:" + s.getPort());
  }

  /** An answer to send; thrown to end a call early. */
  private static final class Answer extends Exception {
    final int code;
    final String type;
    final String body;

    Answer(int code, String type, String body) {
      super(null, null, false, false);
      this.code = code;
      this.type = type;
      this.body = body;
    }
  }

  private synchronized void handle(HttpExchange e) throws IOException {
    Answer a;
    try {
      a = route(e);
    } catch (Answer x) {
      a = x;
    } catch (Exception x) {
      a = new Answer(500, "text/plain", String.valueOf(x));
    }
    byte[] b = a.body == null ? new byte[0] : a.body.getBytes(UTF_8);
    if (a.type != null) {
      e.getResponseHeaders().set("Content-Type", a.type);
    }
    e.sendResponseHeaders(a.code, b.length == 0 ? -1 : b.length);
    try (OutputStream os = e.getResponseBody()) {
      os.write(b);
    }
  }

  private Answer route(HttpExchange e) throws Exception {
    exchange = e;
    method = e.getRequestMethod().toUpperCase();
    path = new ArrayList<>();
    for (String p : e.getRequestURI().getRawPath().split("/")) {
      if (!p.isEmpty()) {
        path.add(URLDecoder.decode(p, UTF_8));
      }
    }
    query = new HashMap<>();
    String q = e.getRequestURI().getRawQuery();
    for (String kv : q == null ? new String[0] : q.split("&")) {
      int eq = kv.indexOf('=') < 0 ? kv.length() : kv.indexOf('=');
      query.put(URLDecoder.decode(kv.substring(0, eq), UTF_8).toLowerCase(), URLDecoder.decode(kv.substring(Math.min(eq + 1, kv.length())), UTF_8));
    }
    String api = path.isEmpty() ? "" : path.get(0).toLowerCase();
    isJson = !api.equals("api.xro") && !api.equals("payroll.xro");

    String auth = e.getRequestHeaders().getFirst("Authorization");
    // Any non-blank bearer token is accepted here, whereas Xero checks the token and answers 401
    // for one it did not issue.
    if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
      e.getResponseHeaders().set("WWW-Authenticate", "Bearer");
      throw new Answer(401, "application/json", "{\"Type\":null,\"Title\":\"Unauthorized\",\"Status\":401,\"Detail\":\"AuthenticationUnsuccessful\"}");
    }
    tenant = e.getRequestHeaders().getFirst("Xero-tenant-id");
    // Any non-blank tenant id is accepted and simply gets its own empty stores, whereas Xero
    // answers 403 for a tenant the token is not connected to.
    if (tenant == null || tenant.isBlank()) {
      throw new Answer(403, "application/json", "{\"Type\":null,\"Title\":\"Forbidden\",\"Status\":403,\"Detail\":\"AuthenticationUnsuccessful\"}");
    }
    tenant = tenant.trim().toLowerCase();
    long now = System.currentTimeMillis();
    // One counter serves all tenants together, in windows aligned to the clock, whereas Xero
    // counts its minute limit per tenant and also has a daily limit that this stub does not
    // enforce.
    if (minute != now / windowMillis) {
      minute = now / windowMillis;
      minuteCount = 0;
    }
    if (perMinute > 0 && ++minuteCount > perMinute) {
      // No X-MinLimit-Remaining or X-DayLimit-Remaining headers are sent on any answer, unlike
      // Xero, which reports the calls left with each response.
      e.getResponseHeaders().set("Retry-After", String.valueOf((windowMillis + 999 - now % windowMillis) / 1000));
      e.getResponseHeaders().set("X-Rate-Limit-Problem", "minute");
      throw new Answer(429, "text/plain", "Rate limit exceeded");
    }

    String res = path.size() < 3 ? "" : path.get(2).toLowerCase();
    if (!isJson && !res.isEmpty()) {
      return xmlCall(api);
    } else if (api.equals("files.xro") && res.equals("files") && "associations".equalsIgnoreCase(seg(4))) {
      String fileId = (String) get(coll("files"), seg(3)).get("Id");
      Map<String, Map<String, Object>> assoc = coll("associations|" + fileId);
      if (method.equals("POST")) {
        Map<String, Object> sent = body();
        sent.put("FileId", fileId);
        assoc.put(String.valueOf(sent.get("ObjectId")).toLowerCase(), sent);
        return ok(sent);
      } else if (method.equals("GET")) {
        return ok(new ArrayList<>(assoc.values()));
      } else if (method.equals("DELETE") && seg(5) != null) {
        get(assoc, seg(5));
        assoc.remove(seg(5).toLowerCase());
        return new Answer(204, null, null);
      }
      throw new Answer(405, "text/plain", "Method not allowed");
    } else if (api.equals("files.xro") && res.equals("associations") && seg(3) != null && method.equals("GET")) {
      // The associations of one object, over all files
      List<Map<String, Object>> found = new ArrayList<>();
      for (Map.Entry<String, Map<String, Map<String, Object>>> c : json.entrySet()) {
        if (c.getKey().startsWith(tenant + "|associations|") && c.getValue().containsKey(seg(3).toLowerCase())) {
          found.add(c.getValue().get(seg(3).toLowerCase()));
        }
      }
      return ok(found);
    } else if (api.equals("files.xro") && (res.equals("files") || res.equals("folders")) && seg(4) == null) {
      return crud(res, res, "Id", "Items", seg(3), o -> true);
    } else if (api.equals("assets.xro") && res.equals("assets") && seg(4) == null) {
      String status = query.get("status");
      return crud("assets", "assets", "assetId", "items", seg(3),
          o -> status == null || status.equalsIgnoreCase(String.valueOf(o.get("assetStatus"))), "assetStatus", "Draft");
    } else if (api.equals("projects.xro") && res.equals("projectsusers") && method.equals("GET")) {
      return page(users, "items");
    } else if (api.equals("projects.xro") && res.equals("projects")) {
      return projectsCall();
    }
    throw notFound();
  }

  private String seg(int i) {
    return i < path.size() ? path.get(i) : null;
  }

  private Answer notFound() {
    return isJson ? new Answer(404, "application/json", "{\"type\":\"NotFound\",\"title\":\"Not Found\",\"status\":404,\"detail\":\"" + NOT_FOUND + "\"}")
        : new Answer(404, "text/plain; charset=utf-8", NOT_FOUND);
  }

  private static String now() {
    return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
  }

  // ---- XML: /api.xro/2.0/{Resource}[/{id}[/History | /Contacts[/{contactId}]]], /payroll.xro/1.0/... ----

  private Answer xmlCall(String api) throws Exception {
    String res = seg(2);
    String[] n = NAMES.get(res.toLowerCase());
    String plural = n != null ? n[0] : res;
    String singular = n != null ? n[1] : res.replaceAll("ies$", "y").replaceAll("s$", "");
    String key = tenant + "|" + api + "|" + plural.toLowerCase();
    Map<String, Element> store = store(key);
    String id = seg(3);
    String sub = seg(4);
    boolean write = method.equals("PUT") || method.equals("POST");

    if (sub != null) {
      Element rec = get(store, id);
      if (sub.equalsIgnoreCase("History")) {
        List<Element> hs = history.computeIfAbsent(key + "|" + rec.getAttribute("id"), k -> new ArrayList<>());
        int from = hs.size();
        if (write) {
          List<Element> sent = records("HistoryRecord");
          for (Element s : sent) {
            validate("history", s, true);
          }
          for (Element s : sent) {
            Element h = doc.createElement("HistoryRecord");
            setChild(h, "Changes", "Note");
            setChild(h, "DateUTC", now());
            setChild(h, "User", users.isEmpty() ? "System Generated" : (String) users.get(0).get("name"));
            setChild(h, "Details", text(s, "Details"));
            hs.add(h);
          }
        }
        return xmlAnswer("HistoryRecords", hs.subList(write ? from : 0, hs.size()));
      } else if (sub.equalsIgnoreCase("Contacts") && plural.equals("ContactGroups")) {
        return groupContacts(api, rec, write);
      }
      throw notFound();
    }

    if (id != null) {
      Element rec = get(store, id);
      // Any stored record can be removed here, whereas Xero's Accounting API accepts DELETE only
      // on a few resources and otherwise expects records to be voided or archived through an
      // update.
      if (method.equals("DELETE")) {
        store.remove(id.toLowerCase());
        return xmlAnswer(plural, List.of());
      } else if (method.equals("POST")) {
        List<Element> sent = records(singular);
        for (Element s : sent) {
          validate(plural, s, false);
        }
        if (!sent.isEmpty()) {
          update(api, plural, rec, sent.get(0));
        }
      }
      return xmlAnswer(plural, List.of(rec));
    }

    if (!write) {
      return xmlAnswer(plural, list(plural, store));
    }
    // PUT creates; POST creates, or updates the records whose id element names a stored one
    List<Element> sent = records(singular);
    List<Element> out = new ArrayList<>();
    for (Element s : sent) {
      String sid = text(s, singular + "ID");
      out.add(method.equals("POST") && sid != null && !sid.isEmpty() ? get(store, sid) : null);
      validate(plural, s, out.get(out.size() - 1) == null);
    }
    for (int i = 0; i < sent.size(); i++) {
      if (out.get(i) == null) {
        String nid = UUID.randomUUID().toString();
        out.set(i, doc.createElement(singular));
        out.get(i).setAttribute("id", nid);
        setChild(out.get(i), singular + "ID", nid);
        store.put(nid, out.get(i));
      }
      update(api, plural, out.get(i), sent.get(i));
    }
    return xmlAnswer(plural, out);
  }

  private Map<String, Element> store(String key) {
    return xml.computeIfAbsent(key, k -> new LinkedHashMap<>());
  }

  // A group's record lists its contacts as Contacts/Contact/ContactID+Name
  private Answer groupContacts(String api, Element group, boolean write) throws Exception {
    Element list = child(group, "Contacts");
    if (list == null) {
      list = (Element) group.appendChild(doc.createElement("Contacts"));
    }
    if (write) {
      for (Element s : records("Contact")) {
        Element contact = get(store(tenant + "|" + api + "|contacts"), text(s, "ContactID"));
        String cid = contact.getAttribute("id");
        if (kids(list).stream().noneMatch(e -> cid.equalsIgnoreCase(text(e, "ContactID")))) {
          Element e = (Element) list.appendChild(doc.createElement("Contact"));
          setChild(e, "ContactID", cid);
          setChild(e, "Name", text(contact, "Name"));
        }
      }
    } else if (method.equals("DELETE")) {
      String cid = seg(5);
      List<Element> gone = kids(list).stream().filter(e -> cid == null || cid.equalsIgnoreCase(text(e, "ContactID"))).toList();
      if (cid != null && gone.isEmpty()) {
        throw notFound();
      }
      gone.forEach(list::removeChild);
    }
    if (!method.equals("GET")) {
      setChild(group, "UpdatedDateUTC", now());
    }
    return xmlAnswer("Contacts", method.equals("DELETE") ? List.of() : kids(list));
  }

  // The sent elements replace the stored ones of the same name; lines get ids; invoices get a Total and a journal
  private void update(String api, String plural, Element rec, Element sent) {
    for (Element s : kids(sent)) {
      if (!s.getTagName().equalsIgnoreCase(rec.getTagName() + "ID")) {
        for (Element old = child(rec, s.getTagName()); old != null; old = child(rec, s.getTagName())) {
          rec.removeChild(old);
        }
        Element n = (Element) rec.appendChild(doc.importNode(s, true));
        for (Element li : n.getTagName().equalsIgnoreCase("LineItems") ? kids(n) : List.<Element>of()) {
          if (text(li, "LineItemID") == null || text(li, "LineItemID").isEmpty()) {
            setChild(li, "LineItemID", UUID.randomUUID().toString());
          }
        }
      }
    }
    setChild(rec, "UpdatedDateUTC", now());
    if (!plural.equals("Invoices")) {
      return;
    }
    Element known = store(tenant + "|" + api + "|contacts").get(String.valueOf(text(rec, "Contact.ContactID")).toLowerCase());
    if (known != null && text(rec, "Contact.Name") == null) {
      setChild(child(rec, "Contact"), "Name", text(known, "Name"));
    }
    // The invoice Total is the plain sum of the line amounts with no tax added, and no SubTotal or
    // TotalTax is set, unlike Xero, whose Total includes tax.
    BigDecimal total = BigDecimal.ZERO;
    Element lines = child(rec, "LineItems");
    for (Element li : lines == null ? List.<Element>of() : kids(lines)) {
      BigDecimal q = number(text(li, "Quantity"));
      BigDecimal u = number(text(li, "UnitAmount"));
      BigDecimal d = number(text(li, "DiscountRate"));
      BigDecimal amount = number(text(li, "LineAmount"));
      if (q != null && u != null) {
        amount = q.multiply(u).multiply(BigDecimal.valueOf(100).subtract(d == null ? BigDecimal.ZERO : d)).movePointLeft(2);
        setChild(li, "LineAmount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
      }
      total = amount == null ? total : total.add(amount);
    }
    setChild(rec, "Total", total.setScale(2, RoundingMode.HALF_UP).toPlainString());

    // A new journal is stored each time an invoice is created or updated, whatever its status,
    // whereas Xero posts journals only for approved transactions and not for drafts.
    String jid = UUID.randomUUID().toString();
    String date = text(rec, "Date");
    Element j = doc.createElement("Journal");
    j.setAttribute("id", jid);
    setChild(j, "JournalID", jid);
    setChild(j, "JournalDate", date == null || date.length() < 10 ? LocalDate.now(ZoneOffset.UTC) + "T00:00:00" : date);
    setChild(j, "JournalNumber", String.valueOf(journalNumbers.merge(tenant + "|" + api, 1, Integer::sum)));
    setChild(j, "CreatedDateUTC", now());
    setChild(j, "SourceID", rec.getAttribute("id"));
    setChild(j, "SourceType", text(rec, "Type"));
    store(tenant + "|" + api + "|journals").put(jid, j);
  }

  // GET list: where, If-Modified-Since, then offset (Journals) or page (100 a page)
  private List<Element> list(String plural, Map<String, Element> store) throws Answer {
    Predicate<Element> where = r -> true;
    if (query.get("where") != null && !query.get("where").isBlank()) {
      try {
        where = new Where(query.get("where")).parse();
      } catch (RuntimeException e) {
        throw apiException("Invalid where: " + e.getMessage());
      }
    }
    String ims = exchange.getRequestHeaders().getFirst("If-Modified-Since");
    LocalDateTime since = ims == null ? null : !ims.contains(",") ? Where.date(ims)
        : ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    List<Element> out = new ArrayList<>();
    for (Element r : store.values()) {
      String upd = text(r, "UpdatedDateUTC") != null ? text(r, "UpdatedDateUTC") : text(r, "CreatedDateUTC");
      if (where.test(r) && (since == null || Where.date(upd).isAfter(since))) {
        out.add(r);
      }
    }
    int from = 0;
    if (plural.equals("Journals")) {
      long offset = Long.parseLong(query.getOrDefault("offset", "0"));
      out.removeIf(r -> Long.parseLong(text(r, "JournalNumber")) <= offset);
    } else if (query.get("page") != null) {
      from = Math.min(out.size(), (Math.max(1, Integer.parseInt(query.get("page"))) - 1) * 100);
    } else {
      return out;
    }
    return out.subList(from, Math.min(from + 100, out.size()));
  }

  // The records of a request body: the root's children named singular, or the root when it is one
  private List<Element> records(String singular) throws Answer {
    Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
    } catch (Exception e) {
      throw new Answer(400, "text/xml; charset=utf-8", "<ApiException><ErrorNumber>14</ErrorNumber><Type>PostDataInvalidException</Type><Message>"
          + esc(String.valueOf(e.getMessage())) + "</Message></ApiException>");
    }
    List<Element> out = new ArrayList<>(kids(root).stream().filter(e -> e.getTagName().equalsIgnoreCase(singular)).toList());
    if (out.isEmpty() && root.getTagName().equalsIgnoreCase(singular)) {
      out.add(root);
    }
    return out;
  }

  // On create a required element must be there and not empty; on update, not empty when sent
  private void validate(String resource, Element sent, boolean create) throws Answer {
    String[] req = REQUIRED.getOrDefault(resource.toLowerCase(), new String[0]);
    for (int i = 0; i < req.length; i += 2) {
      Element e = child(sent, req[i]);
      if (e == null ? create : e.getTextContent().isBlank()) {
        throw apiException(req[i + 1]);
      }
    }
  }

  private static Answer apiException(String message) {
    return new Answer(400, "text/xml; charset=utf-8", "<ApiException><ErrorNumber>10</ErrorNumber><Type>ValidationException</Type>"
        + "<Message>A validation exception occurred</Message><Elements><DataContractBase><ValidationErrors><ValidationError><Message>"
        + esc(message) + "</Message></ValidationError></ValidationErrors></DataContractBase></Elements></ApiException>");
  }

  private Answer xmlAnswer(String wrapper, List<Element> recs) throws Exception {
    Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = (Element) out.appendChild(out.createElement("Response"));
    for (String[] kv : new String[][] {{"Id", UUID.randomUUID().toString()}, {"Status", "OK"}, {"ProviderName", "Xero stand-in"}, {"DateTimeUTC", now()}}) {
      root.appendChild(out.createElement(kv[0])).setTextContent(kv[1]);
    }
    // Payslip: the records stand right under Response
    boolean bare = !recs.isEmpty() && recs.stream().allMatch(r -> r.getTagName().equals(wrapper));
    Node parent = bare ? root : root.appendChild(out.createElement(wrapper));
    for (Element r : recs) {
      ((Element) parent.appendChild(out.importNode(r, true))).removeAttribute("id");
    }
    StringWriter sw = new StringWriter();
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(out), new StreamResult(sw));
    return new Answer(200, "text/xml; charset=utf-8", sw.toString());
  }

  private static List<Element> kids(Element e) {
    List<Element> out = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        out.add((Element) n);
      }
    }
    return out;
  }

  private static Element child(Element e, String name) {
    return kids(e).stream().filter(k -> k.getTagName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  // Text of a dotted path below e (names case-insensitive), or null
  private static String text(Element e, String path) {
    for (String p : path.split("\\.")) {
      e = e == null ? null : child(e, p);
    }
    return e == null ? null : e.getTextContent().trim();
  }

  private static void setChild(Element e, String name, String value) {
    Element k = child(e, name);
    (k != null ? k : e.appendChild(e.getOwnerDocument().createElement(name))).setTextContent(value);
  }

  private static BigDecimal number(String s) {
    try {
      return s == null ? null : new BigDecimal(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** Xero's where text: comparisons (== != > >= < <=) joined by AND/OR, with parentheses. */
  private static final class Where {
    private static final Object NULL = new Object();
    private final String s;
    private int i;

    Where(String s) {
      this.s = s;
    }

    Predicate<Element> parse() {
      Predicate<Element> p = or();
      if (skip() < s.length()) {
        throw new IllegalArgumentException("unexpected " + s.substring(i));
      }
      return p;
    }

    private int skip() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      return i;
    }

    // Takes t when it comes next (a word only when whole)
    private boolean sym(String t) {
      int end = skip() + t.length();
      boolean m = s.regionMatches(true, i, t, 0, t.length())
          && (!Character.isLetter(t.charAt(0)) || end >= s.length() || !Character.isLetterOrDigit(s.charAt(end)));
      i = m ? end : i;
      return m;
    }

    private void expect(String t) {
      if (!sym(t)) {
        throw new IllegalArgumentException("'" + t + "' expected at " + i);
      }
    }

    private Predicate<Element> or() {
      Predicate<Element> p = and();
      while (sym("OR") || sym("||")) {
        p = p.or(and());
      }
      return p;
    }

    private Predicate<Element> and() {
      Predicate<Element> p = unary();
      while (sym("AND") || sym("&&")) {
        p = p.and(unary());
      }
      return p;
    }

    private Predicate<Element> unary() {
      if (sym("(")) {
        Predicate<Element> p = or();
        expect(")");
        return p;
      }
      String path = name();
      for (String op : new String[] {"==", "!=", ">=", "<=", "=", ">", "<"}) {
        if (sym(op)) {
          Object v = value();
          return r -> compare(text(r, path), op, v);
        }
      }
      return r -> "true".equalsIgnoreCase(text(r, path));
    }

    private String name() {
      int st = skip();
      while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
        i++;
      }
      if (st == i) {
        throw new IllegalArgumentException("name expected at " + i);
      }
      return s.substring(st, i);
    }

    // "text", a number, true/false, null, Guid("..."), DateTime(y, m, d[, h, m, s])
    private Object value() {
      if (s.startsWith("\"", skip())) {
        StringBuilder sb = new StringBuilder();
        for (i++; s.charAt(i) != '"'; i++) {
          sb.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
        }
        i++;
        return sb.toString();
      } else if (sym("-")) {
        return ((BigDecimal) value()).negate();
      }
      String w = name();
      if (w.equalsIgnoreCase("null")) {
        return NULL;
      } else if (w.equalsIgnoreCase("Guid")) {
        expect("(");
        Object g = value();
        expect(")");
        return g;
      } else if (w.equalsIgnoreCase("DateTime")) {
        int[] f = new int[6];
        expect("(");
        for (int k = 0; !sym(")"); k++) {
          sym(",");
          f[k] = Integer.parseInt(name());
        }
        return LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5]);
      }
      return number(w) != null ? number(w) : w;
    }

    static LocalDateTime date(String v) {
      return v.length() >= 19 ? LocalDateTime.parse(v.substring(0, 19)) : LocalDate.parse(v.substring(0, 10)).atStartOfDay();
    }

    // Dates and numbers compare as such, text without regard to case; a missing element is null
    private static boolean compare(String left, String op, Object v) {
      boolean eq = op.startsWith("=");
      if (v == NULL || left == null) {
        boolean same = (v == NULL) == (left == null || left.isEmpty());
        return eq ? same : op.equals("!=") && !same;
      }
      int c = v instanceof LocalDateTime ? date(left).compareTo((LocalDateTime) v)
          : v instanceof BigDecimal && number(left) != null ? number(left).compareTo((BigDecimal) v)
          : left.compareToIgnoreCase(v.toString());
      return eq ? c == 0 : op.equals("!=") ? c != 0 : op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
    }
  }

  // ---- JSON: Files, Assets, Projects ----

  private Map<String, Map<String, Object>> coll(String name) {
    return json.computeIfAbsent(tenant + "|" + name, k -> new LinkedHashMap<>());
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> body() throws Exception {
    try {
      Object o = Json.parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    } catch (RuntimeException e) {
      throw new Answer(400, "application/json", "{\"type\":\"InvalidJson\",\"title\":\"Bad Request\",\"detail\":" + Json.write(e.toString()) + "}");
    }
  }

  // A stored record by its id, in any case; 404 when there is none
  private <T> T get(Map<String, T> coll, String id) throws Answer {
    T o = id == null ? null : coll.get(id.toLowerCase());
    if (o == null) {
      throw notFound();
    }
    return o;
  }

  private static Answer ok(Object o) {
    return new Answer(200, "application/json", Json.write(o));
  }

  // GET list or by id; POST creates (or updates when the body's id names a stored record); PUT/POST by id updates; DELETE
  private Answer crud(String name, String required, String idField, String items, String id,
      Predicate<Map<String, Object>> filter, Object... defaults) throws Exception {
    Map<String, Map<String, Object>> coll = coll(name);
    if (method.equals("GET")) {
      return id != null ? ok(get(coll, id)) : page(coll.values().stream().filter(filter).toList(), items);
    } else if (method.equals("DELETE") && id != null) {
      get(coll, id);
      coll.remove(id.toLowerCase());
      return new Answer(204, null, null);
    } else if (!method.equals("POST") && !(method.equals("PUT") && id != null)) {
      throw new Answer(405, "text/plain", "Method not allowed");
    }
    Map<String, Object> sent = body();
    Object sentId = sent.remove(idField);
    Map<String, Object> rec = id != null ? get(coll, id) : sentId == null || sentId.toString().isEmpty() ? null : get(coll, sentId.toString());
    List<String> missing = new ArrayList<>();
    for (String f : REQUIRED.get(required)) {
      if (sent.get(f) == null ? rec == null : String.valueOf(sent.get(f)).isBlank()) {
        missing.add(f);
      }
    }
    if (!missing.isEmpty()) {
      throw invalid(missing, sent);
    }
    if (rec == null) {
      rec = new LinkedHashMap<>();
      String nid = UUID.randomUUID().toString();
      rec.put(idField, nid);
      for (int k = 0; k + 1 < defaults.length; k += 2) {
        rec.put((String) defaults[k], defaults[k + 1]);
      }
      coll.put(nid, rec);
    }
    rec.putAll(sent);
    if (rec.get("estimateAmount") != null) {
      // Projects take estimateAmount and answer with an estimate object
      rec.put("estimate", Map.of("value", rec.remove("estimateAmount")));
    }
    return ok(rec);
  }

  private static Answer invalid(List<String> fields, Map<String, Object> sent) {
    List<Object> errors = new ArrayList<>();
    for (String f : fields) {
      Map<String, Object> e = new LinkedHashMap<>();
      e.put("fieldName", f);
      e.put("valueProvided", sent.get(f) == null ? "" : String.valueOf(sent.get(f)));
      e.put("title", Character.toUpperCase(f.charAt(0)) + f.substring(1) + " is required");
      e.put("localisedMessage", "The " + f + " field must not be empty.");
      errors.add(e);
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("type", "ValidationError");
    out.put("title", "Validation error");
    out.put("fieldValidationErrors", errors);
    return new Answer(400, "application/json", Json.write(out));
  }

  // 100 a page; "Items" lists (Files) carry TotalCount/Page/PerPage, "items" lists a pagination object
  private Answer page(Collection<Map<String, Object>> all, String items) {
    int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
    List<Map<String, Object>> list = new ArrayList<>(all).subList(Math.min((page - 1) * 100, all.size()), Math.min(page * 100, all.size()));
    Map<String, Object> out = new LinkedHashMap<>();
    if (items.equals("Items")) {
      out.put("TotalCount", all.size());
      out.put("Page", page);
      out.put("PerPage", 100);
    } else {
      out.put("pagination", Map.of("page", page, "pageSize", 100, "pageCount", (all.size() + 99) / 100, "itemCount", all.size()));
    }
    out.put(items, list);
    return ok(out);
  }

  // /projects.xro/2.0/projects[/{id}[/tasks|time[/{itemId}]]]; PATCH /projects/{id} changes the status
  private Answer projectsCall() throws Exception {
    String id = seg(3);
    String sub = seg(4) == null ? null : seg(4).toLowerCase();
    if (sub == null && method.equals("PATCH") && id != null) {
      Map<String, Object> project = get(coll("projects"), id);
      Map<String, Object> sent = body();
      if (sent.get("status") == null || sent.get("status").toString().isBlank()) {
        throw invalid(List.of("status"), sent);
      }
      project.put("status", sent.get("status"));
      return ok(project);
    } else if (sub == null) {
      return crud("projects", "projects", "projectId", "items", id, o -> true, "status", "INPROGRESS");
    } else if (!sub.equals("tasks") && !sub.equals("time")) {
      throw notFound();
    }
    Object projectId = get(coll("projects"), id).get("projectId");
    return crud(sub + "|" + projectId, sub, sub.equals("tasks") ? "taskId" : "timeEntryId", "items", seg(5), o -> true,
        "projectId", projectId, "status", "ACTIVE");
  }

  /** A small JSON reader and writer: objects as LinkedHashMap, arrays as List, numbers as BigDecimal. */
  private static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      if (j.ws() != -1) {
        throw new IllegalArgumentException("unexpected text at " + j.i);
      }
      return v;
    }

    private int ws() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      return i < s.length() ? s.charAt(i) : -1;
    }

    private boolean take(char ch) {
      boolean m = ws() == ch;
      i += m ? 1 : 0;
      return m;
    }

    private void expect(char ch) {
      if (!take(ch)) {
        throw new IllegalArgumentException("'" + ch + "' expected at " + i);
      }
    }

    private Object value() {
      if (take('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        while (!take('}')) {
          take(',');
          String k = (String) value();
          expect(':');
          m.put(k, value());
        }
        return m;
      } else if (take('[')) {
        List<Object> l = new ArrayList<>();
        while (!take(']')) {
          take(',');
          l.add(value());
        }
        return l;
      } else if (take('"')) {
        StringBuilder sb = new StringBuilder();
        for (char x = s.charAt(i++); x != '"'; x = s.charAt(i++)) {
          if (x == '\\') {
            x = s.charAt(i++);
            x = x == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16)
                : x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x;
          }
          sb.append(x);
        }
        return sb.toString();
      }
      for (String w : new String[] {"true", "false", "null"}) {
        if (s.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : Boolean.valueOf(w);
        }
      }
      int st = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
        i++;
      }
      return new BigDecimal(s.substring(st, i));
    }

    static String write(Object v) {
      StringBuilder sb = new StringBuilder();
      if (v instanceof Map || v instanceof List) {
        boolean map = v instanceof Map;
        for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
          sb.append(sb.length() > 0 ? "," : "");
          sb.append(map ? write(String.valueOf(((Map.Entry<?, ?>) o).getKey())) + ":" + write(((Map.Entry<?, ?>) o).getValue()) : write(o));
        }
        return map ? "{" + sb + "}" : "[" + sb + "]";
      } else if (v instanceof String) {
        for (char ch : ((String) v).toCharArray()) {
          sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        }
        return "\"" + sb + "\"";
      }
      return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }
  }
}
