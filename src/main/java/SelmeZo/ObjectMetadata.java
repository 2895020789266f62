package SelmeZo;

/**
 * Name and value pair; the name has any "x-amz-meta-" or "x-goog-meta-" prefix removed.
 */
public class ObjectMetadata implements Cloneable {
  /**
   * Holds the name. setRawName appends to it rather than replacing it.
   */
  private TextBuffer userMetadata = new TextBuffer();

  private TextBuffer systemMetadata = new TextBuffer();

  public String getRawName() {
    return this.userMetadata.getText();
  }

  /**
   * The prefix is stripped only when it starts the accumulated text. 11 and 12 are the lengths of
   * the two prefixes.
   */
  public void setRawName(String rawname) {
    this.userMetadata.append(rawname);

    if (userMetadata.startsWith("x-amz-meta-")) {
      userMetadata.delete(11);
    } else if (userMetadata.startsWith("x-goog-meta-")) {
      userMetadata.delete(12);
    }
  }

  public String getRawValue() {
    return this.systemMetadata.getText();
  }

  public void setRawValue(String r) {
    this.systemMetadata.append(r);
  }

  /**
   * The copy gets its own two buffers, holding the same text as the original's.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    ObjectMetadata copy = (ObjectMetadata) super.clone();
    copy.userMetadata = new TextBuffer();
    copy.systemMetadata = new TextBuffer();
    copy.userMetadata.append(getRawName());
    copy.systemMetadata.append(getRawValue());
    return copy;
  }
}
