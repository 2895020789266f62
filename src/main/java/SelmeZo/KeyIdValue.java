package SelmeZo;

/**
 * KeyId value.
 */
class KeyIdValue extends TypedValue {
  /**
   * Creates a new KeyId value.
   */
  public KeyIdValue() {
    // Value type 4 means the Bytes accessors read this value. Indent 3 nests it when printed.
    this.setHeader(32, 4, false);
    this.indent = 3;
  }
}
