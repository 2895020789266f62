package SelmeZo;

/**
 * How JsonWriter writes a value: STRING quoted and escaped, NUMBER as it is.
 */
public enum JsonValueType {
  STRING, NUMBER
}
