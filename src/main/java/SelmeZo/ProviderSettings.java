package SelmeZo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The settings of one request: the request map, the connection properties and named objects,
 * plus the row being built. Rows are finished with complete() (by an action) or emitted with
 * emitRow() (into the statement's output rows, which getOutputRows() returns).
 */
public class ProviderSettings {
  private final XeroDataMap request;

  private final XeroDataMap connectionProperties;

  private final HashMap<String, Object> objects;

  private final ArrayList<XeroDataMap> output;

  /** This settings, or the one whose current row an execute() call shares. */
  private final ProviderSettings rowOwner;

  private XeroResponseMap currentRow = new XeroResponseMap();

  /** The rows@next token of the last row that carried one, emitted or skipped. */
  private String nextToken;

  /** Set under execute(): receives each completed row. */
  private XeroResultHandler handler;

  /** Set under send(): collects the completed rows. */
  private ArrayList<XeroDataMap> completed;

  public ProviderSettings(XeroDataMap request, XeroDataMap connectionProperties) {
    this.request = request;
    this.connectionProperties = connectionProperties;
    this.objects = new HashMap<>();
    this.output = new ArrayList<>();
    this.rowOwner = this;
  }

  private ProviderSettings(ProviderSettings parent, XeroDataMap request, boolean shareRow) {
    this.request = request;
    this.connectionProperties = parent.connectionProperties;
    this.objects = parent.objects;
    this.output = parent.output;
    this.rowOwner = shareRow ? parent.rowOwner : this;
  }

  /**
   * The request map's value, else the connection property; null when neither has the name.
   */
  public String getSetting(String name) {
    return request.count(name) > 0 ? request.get(name) : connectionProperties.get(name);
  }

  public String getValue(String name) {
    return getSetting(name);
  }

  public int getCount(String name) {
    return request.count(name);
  }

  public String getIndexedValue(String name, int index) {
    return request.getAt(name, index);
  }

  /**
   * A copy of the request map.
   */
  public XeroDataMap getRequestSettings() {
    XeroDataMap m = new XeroDataMap();
    m.putAll(request);
    return m;
  }

  /**
   * A copy of the connection properties.
   */
  public XeroDataMap getConnectionProperties() {
    XeroDataMap m = new XeroDataMap();
    m.putAll(connectionProperties);
    return m;
  }

  /**
   * "connection" holds the XeroConnection, "query" the ParsedQuery, "queryBuilder" the
   * XeroQueryBuilder of the table and "listener" the ProviderListener.
   */
  public Object getObject(String name) {
    return objects.get(name.toLowerCase(Locale.ROOT));
  }

  public void setObject(String name, Object value) {
    objects.put(name.toLowerCase(Locale.ROOT), value);
  }

  public XeroDataMap getCurrentRow() {
    return rowOwner.currentRow;
  }

  public XeroDataMap getDataMap() {
    return getCurrentRow();
  }

  /**
   * A new empty row; it is not made current.
   */
  public XeroDataMap createMap() {
    return new XeroResponseMap();
  }

  public XeroDataMap createDataMap() {
    return createMap();
  }

  public void setValue(String name, String value) {
    getCurrentRow().put(name, value);
  }

  /**
   * Finishes the current row: under execute() it goes to the handler (and stays current during
   * that call), under send() it is collected, otherwise it is emitted. A fresh row follows.
   */
  public void complete() throws XeroException {
    XeroResponseMap row = rowOwner.currentRow;
    if (handler != null) {
      handler.processResponse(row);
    } else if (completed != null) {
      completed.add(row);
    } else {
      emitRow();
    }
    keepToken(row);
    rowOwner.currentRow = new XeroResponseMap();
  }

  /**
   * Appends a copy of the current row to the output rows, then clears the current row.
   */
  public void emitRow() {
    XeroDataMap copy = createMap();
    copy.setDefinition(getCurrentRow().getDefinition());
    copy.putAll(getCurrentRow());
    output.add(copy);
    keepToken(copy);
    getCurrentRow().remove("*");
  }

  private void keepToken(XeroDataMap row) {
    if (row.get("rows@next") != null) {
      rowOwner.nextToken = row.get("rows@next");
    }
  }

  /**
   * The paging token ("rows@next") of the last row that carried one, even a row skipped by
   * OutputOffset; null when none did.
   */
  public String getNextToken() {
    return rowOwner.nextToken;
  }

  /**
   * The rows emitted so far, in order.
   */
  public List<XeroDataMap> getOutputRows() {
    return output;
  }

  /**
   * Runs the action on settings over request that share the current row with this one; each row
   * the action completes reaches handler.processResponse.
   */
  public void execute(XeroHttpAction action, XeroDataMap request, XeroResultHandler handler) throws XeroException {
    ProviderSettings s = new ProviderSettings(this, request, true);
    s.handler = handler;
    run(action, s);
  }

  /**
   * Runs the action on settings over request and returns the rows it completed, at least one.
   */
  public XeroDataMap[] send(XeroHttpAction action, XeroDataMap request) throws XeroException {
    ProviderSettings s = new ProviderSettings(this, request, false);
    s.completed = new ArrayList<>();
    run(action, s);
    if (s.completed.isEmpty()) {
      s.completed.add(createMap());
    }
    return s.completed.toArray(new XeroDataMap[0]);
  }

  /**
   * Runs the action on s. When the API refuses it for a rate limit, waits the time the answer
   * asks for (else RetryWaitTime milliseconds, 5000 when unset) and runs it once more; a second
   * refusal reaches the caller.
   */
  private static void run(XeroHttpAction action, ProviderSettings s) throws XeroException {
    try {
      action.execute(s);
    } catch (XeroRateLimitException e) {
      int wait = e.getRetryWaitMillis() > 0 ? e.getRetryWaitMillis() : Utils.toInt(s.getSetting("RetryWaitTime"), 5000);
      try {
        Thread.sleep(wait);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw e;
      }
      action.execute(s);
    }
  }
}
