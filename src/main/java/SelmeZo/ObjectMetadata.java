package SelmeZo;

/**
 * Name and value pair; the name has any "x-amz-meta-" or "x-goog-meta-" prefix removed.
 */
public class ObjectMetadata implements Cloneable {
  /**
   * Holds the name. setRawName appends to it rather than replacing it.
   */
  private TextBuffer rawName = new TextBuffer();

  private TextBuffer rawValue = new TextBuffer();

  public String getRawName() {
    return this.rawName.getText();
  }

  /**
   * The prefix is stripped only when it starts the accumulated text. 11 and 12 are the lengths of
   * the two prefixes.
   */
  public void setRawName(String rawname) {
    this.rawName.append(rawname);

    if (rawName.startsWith("x-amz-meta-")) {
      rawName.delete(11);
    } else if (rawName.startsWith("x-goog-meta-")) {
      rawName.delete(12);
    }
  }

  public String getRawValue() {
    return this.rawValue.getText();
  }

  public void setRawValue(String r) {
    this.rawValue.append(r);
  }

  /**
   * The copy gets its own two buffers, holding the same text as the original's.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    ObjectMetadata copy = (ObjectMetadata) super.clone();
    copy.rawName = new TextBuffer();
    copy.rawValue = new TextBuffer();
    copy.rawName.append(getRawName());
    copy.rawValue.append(getRawValue());
    return copy;
  }
}
