package SelmeZo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The path registrations and row delivery both readers share.
 */
abstract class ResponseReader {
  private final ProviderSettings settings;

  private ProviderListener listener;

  private final List<String> names = new ArrayList<>();

  private final List<List<String>> valuePaths = new ArrayList<>();

  private final List<Boolean> arrays = new ArrayList<>();

  ResponseReader(ProviderSettings settings) {
    this.settings = settings;
  }

  public void setListener(ProviderListener listener) {
    this.listener = listener;
  }

  public void addPath(String name, String path, boolean isRow) {
    if (isRow) {
      addRowPath(XmlNode.segments(path));
    }
    if (name != null) {
      names.add(name);
      valuePaths.add(XmlNode.segments(path));
      arrays.add(false);
    }
  }

  abstract void addRowPath(List<String> path);

  /**
   * A row gets the values of all elements on the path, joined by commas.
   */
  public void addArrayPath(String name, String path) {
    names.add(name);
    valuePaths.add(XmlNode.segments(path));
    arrays.add(true);
  }

  /**
   * Fills the settings' current row from the named paths (found gives the values on a value
   * path), lets rest add to it, and hands it to the listener.
   */
  void deliverRow(Function<List<String>, List<String>> found, Consumer<XeroDataMap> rest) throws XeroException {
    XeroDataMap row = settings.getDataMap();
    for (int i = 0; i < names.size(); i++) {
      if (row.get(names.get(i)) != null) {
        continue;
      }
      List<String> values = found.apply(valuePaths.get(i));
      if (!values.isEmpty()) {
        row.put(names.get(i), arrays.get(i) ? String.join(",", values) : values.get(0));
      }
    }
    rest.accept(row);
    listener.onRow(settings);
  }
}
