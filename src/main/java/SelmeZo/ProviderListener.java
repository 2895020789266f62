package SelmeZo;

import java.util.ArrayList;

/**
 * Row callbacks of the response readers.
 */
public interface ProviderListener {
  void onRows(ArrayList<XeroDataMap> rows) throws XeroException;

  void onRow(ProviderSettings settings) throws XeroException;
}
