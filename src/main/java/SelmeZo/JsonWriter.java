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
      int bracket = s.indexOf('[');
      if (bracket > 0 && s.endsWith("]")) {
        String arrayName = s.substring(0, bracket);
        int index = StringUtils.parseInt(s.substring(bracket + 1, s.length() - 1), 0);
        if (parent.get(arrayName) == null || !parent.get(arrayName).isJsonArray()) {
          parent.add(arrayName, new JsonArray());
        }
        JsonArray array = parent.getAsJsonArray(arrayName);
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
