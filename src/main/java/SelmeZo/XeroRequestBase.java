package SelmeZo;

/**
 * State shared by the request builders, taken from the ProviderSettings of one request.
 */
public abstract class XeroRequestBase {
  /** The request inputs (table options, Action, Schema, OutputOffset, rows@next, ...). */
  protected XeroDataMap requestMap;

  protected ParsedQuery queryInfo;

  /** The API family of the table; null for an unknown Schema value. */
  protected XeroProvider.XeroSchema schema;

  /** The settings handed to execute: makes maps, builds and emits rows, runs actions. */
  protected ProviderSettings mapFactory;

  protected XeroQueryBuilder whereBuilder;

  protected XeroConnection dataContext;

  protected ProviderListener listener;

  /**
   * Takes the request map (a copy), the objects "query", "connection", "queryBuilder" and
   * "listener", and the schema from the Schema setting (Accounting when empty, any case).
   */
  protected void initialize(ProviderSettings vi) throws XeroException {
    this.mapFactory = vi;
    this.requestMap = vi.getRequestSettings();
    this.queryInfo = (ParsedQuery) vi.getObject("query");
    this.dataContext = (XeroConnection) vi.getObject("connection");
    this.listener = (ProviderListener) vi.getObject("listener");

    String schemaName = Utils.orDefault(vi.getSetting("Schema"), "Accounting");
    for (XeroProvider.XeroSchema s : XeroProvider.XeroSchema.values()) {
      if (s.name().equalsIgnoreCase(schemaName)) {
        this.schema = s;
      }
    }

    this.whereBuilder = (XeroQueryBuilder) vi.getObject("queryBuilder");
  }
}
