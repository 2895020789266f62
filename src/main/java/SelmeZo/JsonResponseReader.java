package SelmeZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads rows out of a JSON answer, below the root path. With a row path, each value on it is a
 * row (arrays give one row per element); when the answer lacks the path's first name, the root
 * value itself is the row, as for a single item. Without one, the rows are the values at the
 * depth (1: the root value). Rows are objects. A row gets the first value of each named path, taken relative to
 * the row path, and the values of each array path joined by commas; with flatten, also every
 * scalar under a dotted key with 0-based indexes, e.g. "fieldValidationErrors.0.title". The row
 * is written into the settings' current row and handed to the listener. Names ignore case.
 */
public class JsonResponseReader extends ResponseReader {
  private boolean flatten;

  private int depth = 1;

  private String root = "/";

  private List<String> rowPath;

  public JsonResponseReader(ProviderSettings settings) {
    super(settings);
  }

  public void setFlatten(boolean flatten) {
    this.flatten = flatten;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * The root path used when parse is given none.
   */
  public void setRoot(String root) {
    this.root = root;
  }

  @Override
  void addRowPath(List<String> path) {
    rowPath = path;
  }

  /**
   * Parses JSON text; text that is not JSON throws.
   */
  public static JsonElement toJson(String json) throws XeroException {
    try {
      return JsonParser.parseString(json);
    } catch (JsonParseException e) {
      throw new XeroException("XeroReceiveData", "The answer is not JSON: " + ExceptionMessages.getMessage(e), e);
    }
  }

  public void parse(String json, String rootPath) throws XeroException {
    parse(toJson(json), rootPath);
  }

  public void parse(JsonElement answer, String rootPath) throws XeroException {
    List<JsonElement> start = find(answer, XmlNode.segments(rootPath == null ? root : rootPath), 0);
    List<JsonElement> rows = new ArrayList<>();
    for (JsonElement s : start) {
      if (rowPath == null) {
        atDepth(s, depth, rows);
      } else if (!rowPath.isEmpty() && find(s, rowPath.subList(0, 1), 0).isEmpty()) {
        rows.addAll(find(s, List.of(), 0));
      } else {
        rows.addAll(find(s, rowPath, 0));
      }
    }
    for (JsonElement r : rows) {
      if (!r.isJsonObject()) {
        continue;
      }
      deliverRow(path -> {
        List<String> found = new ArrayList<>();
        for (JsonElement v : find(r, path, rowPath == null ? 0 : XmlResponseReader.common(rowPath, path))) {
          if (!v.isJsonNull()) {
            found.add(v.isJsonPrimitive() ? v.getAsString() : v.toString());
          }
        }
        return found;
      }, row -> {
        if (flatten) {
          flatten("", r, row);
        }
      });
    }
  }

  // The values on path[start..] below e; arrays on the way are expanded.
  private static List<JsonElement> find(JsonElement e, List<String> path, int start) {
    List<JsonElement> found = new ArrayList<>();
    if (e.isJsonArray()) {
      for (JsonElement c : e.getAsJsonArray()) {
        found.addAll(find(c, path, start));
      }
    } else if (start == path.size()) {
      found.add(e);
    } else if (e.isJsonObject()) {
      for (Map.Entry<String, JsonElement> c : ((JsonObject) e).entrySet()) {
        if (c.getKey().equalsIgnoreCase(path.get(start))) {
          found.addAll(find(c.getValue(), path, start + 1));
          break;
        }
      }
    }
    return found;
  }

  private static void atDepth(JsonElement e, int level, List<JsonElement> rows) {
    if (e.isJsonArray()) {
      for (JsonElement c : e.getAsJsonArray()) {
        atDepth(c, level, rows);
      }
    } else if (level <= 1) {
      rows.add(e);
    } else if (e.isJsonObject()) {
      for (Map.Entry<String, JsonElement> c : ((JsonObject) e).entrySet()) {
        atDepth(c.getValue(), level - 1, rows);
      }
    }
  }

  private static void flatten(String key, JsonElement e, XeroDataMap row) {
    if (e.isJsonObject()) {
      for (Map.Entry<String, JsonElement> c : ((JsonObject) e).entrySet()) {
        flatten(key.isEmpty() ? c.getKey() : key + "." + c.getKey(), c.getValue(), row);
      }
    } else if (e.isJsonArray()) {
      for (int i = 0; i < e.getAsJsonArray().size(); i++) {
        flatten(key.isEmpty() ? String.valueOf(i) : key + "." + i, e.getAsJsonArray().get(i), row);
      }
    } else if (e.isJsonPrimitive() && !key.isEmpty() && row.get(key) == null) {
      row.put(key, e.getAsString());
    }
  }
}
