package SelmeZo;

import java.util.Hashtable;
import java.util.Map;

/**
 * Records the headers of the last response in the map the settings hold as "responseInfo",
 * replacing earlier values of the same names.
 */
public class ResponseInfoWriter {
  public static void write(ProviderSettings settings, Hashtable<?, ?> headers) {
    Object info = settings.getObject("responseInfo");
    if (!(info instanceof XeroDataMap)) {
      info = new XeroDataMap();
      settings.setObject("responseInfo", info);
    }
    for (Map.Entry<?, ?> e : headers.entrySet()) {
      ((XeroDataMap) info).put(e.getKey().toString(), e.getValue().toString());
    }
  }
}
