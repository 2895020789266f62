package SelmeZo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.List;

/**
 * Builds a JSON object from paths such as "/json/estimate/value": the parts after "/json" nest
 * objects (empty parts are ignored, "name[i]" is element i of an array), a path written again
 * replaces its value, and the order of first writing is kept.
 */
public class JsonWriter {
  private final JsonObject root = new JsonObject();

  public void write(String path, String value, JsonValueType type) {
    List<String> segments = XmlNode.segments(path);
    if (!segments.isEmpty() && segments.get(0).equals("json")) {
      segments.remove(0);
    }
    if (segments.isEmpty()) {
      return;
    }
    JsonElement v = value == null ? JsonNull.INSTANCE : type == JsonValueType.NUMBER ? number(value) : new JsonPrimitive(value);
    JsonObject parent = root;
    for (int i = 0; i < segments.size(); i++) {
      String s = segments.get(i);
      boolean last = i == segments.size() - 1;
      int b = s.indexOf('[');
      if (b > 0 && s.endsWith("]")) {
        String n = s.substring(0, b);
        int index = StringUtils.parseInt(s.substring(b + 1, s.length() - 1), 0);
        if (parent.get(n) == null || !parent.get(n).isJsonArray()) {
          parent.add(n, new JsonArray());
        }
        JsonArray array = parent.getAsJsonArray(n);
        while (array.size() <= index) {
          array.add(JsonNull.INSTANCE);
        }
        if (last) {
          array.set(index, v);
        } else {
          if (!array.get(index).isJsonObject()) {
            array.set(index, new JsonObject());
          }
          parent = array.get(index).getAsJsonObject();
        }
      } else if (last) {
        parent.add(s, v);
      } else {
        if (parent.get(s) == null || !parent.get(s).isJsonObject()) {
          parent.add(s, new JsonObject());
        }
        parent = parent.getAsJsonObject(s);
      }
    }
  }

  // Number text that does not parse is written as a string.
  private static JsonElement number(String value) {
    try {
      return new JsonPrimitive(new BigDecimal(value.trim()));
    } catch (NumberFormatException e) {
      return new JsonPrimitive(value);
    }
  }

  @Override
  public String toString() {
    return root.toString();
  }
}
