package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A result row: a XeroDataMap that also holds the raw elements a reader collected for it.
 */
public class XeroResponseMap extends XeroDataMap {
  private final List<Object> elements = new ArrayList<>();

  public List<Object> getElements() {
    return elements;
  }
}
