package SelmeZo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * String-to-string map whose keys match without regard to case and keep their insertion order.
 * Each key holds a 0-based list of values: a key written with a trailing "#" appends to the list of
 * the name without the "#", a plain key replaces the list by its one value.
 */
public class XeroDataMap {
  private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

  private Object definition;

  private static final class Entry {
    final String name;
    final ArrayList<String> values = new ArrayList<>();

    Entry(String name) {
      this.name = name;
    }
  }

  private Entry entry(String key, boolean create) {
    String k = key.toLowerCase(Locale.ROOT);
    Entry e = entries.get(k);
    if (e == null && create) {
      e = new Entry(key);
      entries.put(k, e);
    }
    return e;
  }

  /**
   * The first value of the key, or null when the key is absent.
   */
  public String get(String key) {
    return getAt(key, 0);
  }

  public void put(String key, String value) {
    if (key.endsWith("#")) {
      entry(key.substring(0, key.length() - 1), true).values.add(value);
      return;
    }
    Entry e = entry(key, true);
    e.values.clear();
    e.values.add(value);
  }

  /**
   * Copies every key of other with all its values, replacing those of the same name.
   */
  public void putAll(XeroDataMap other) {
    for (Entry e : other.entries.values()) {
      Entry t = entry(e.name, true);
      t.values.clear();
      t.values.addAll(e.values);
    }
  }

  public int count(String key) {
    Entry e = entry(key, false);
    return e == null ? 0 : e.values.size();
  }

  /**
   * The value at the 0-based index, or null when there is none.
   */
  public String getAt(String key, int index) {
    Entry e = entry(key, false);
    return e == null || index < 0 || index >= e.values.size() ? null : e.values.get(index);
  }

  /**
   * Replaces the value at the index; index == count(key) appends.
   */
  public void putAt(String key, String value, int index) {
    ArrayList<String> v = entry(key, true).values;
    if (index == v.size()) {
      v.add(value);
    } else {
      v.set(index, value);
    }
  }

  /**
   * Drops the key with all its values; "*" clears the whole map.
   */
  public void remove(String key) {
    if (key.equals("*")) {
      entries.clear();
    } else {
      entries.remove(key.toLowerCase(Locale.ROOT));
    }
  }

  /**
   * The names present, as first written, in insertion order (a copy).
   */
  public Iterable<String> keys() {
    ArrayList<String> names = new ArrayList<>();
    for (Entry e : entries.values()) {
      names.add(e.name);
    }
    return names;
  }

  public Object getDefinition() {
    return definition;
  }

  public void setDefinition(Object definition) {
    this.definition = definition;
  }

  /**
   * Forgets the definition; clearValues also removes every key.
   */
  public void reset(boolean clearValues) {
    definition = null;
    if (clearValues) {
      entries.clear();
    }
  }
}
