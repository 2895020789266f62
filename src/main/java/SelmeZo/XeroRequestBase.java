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
  protected ProviderSettings settings;

  protected XeroQueryBuilder whereBuilder;

  protected XeroConnection connection;

  protected ProviderListener listener;

  /**
   * Takes the request map (a copy), the objects "query", "connection", "queryBuilder" and
   * "listener", and the schema from the Schema setting (Accounting when empty, any case).
   */
  protected void initialize(ProviderSettings providerSettings) throws XeroException {
    this.settings = providerSettings;
    this.requestMap = providerSettings.getRequestSettings();
    this.queryInfo = (ParsedQuery) providerSettings.getObject("query");
    this.connection = (XeroConnection) providerSettings.getObject("connection");
    this.listener = (ProviderListener) providerSettings.getObject("listener");

    String schemaName = Utils.orDefault(providerSettings.getSetting("Schema"), "Accounting");
    for (XeroProvider.XeroSchema s : XeroProvider.XeroSchema.values()) {
      if (s.name().equalsIgnoreCase(schemaName)) {
        this.schema = s;
      }
    }

    this.whereBuilder = (XeroQueryBuilder) providerSettings.getObject("queryBuilder");
  }
}
