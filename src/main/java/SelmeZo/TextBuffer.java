package SelmeZo;

import java.nio.charset.StandardCharsets;

/**
 * Growable text holder; one char stands for one byte (ISO-8859-1) in toBytes and length.
 */
public class TextBuffer {
  private final StringBuilder text = new StringBuilder();

  public void write(String s) {
    text.append(s);
  }

  public void write(char c) {
    text.append(c);
  }

  /**
   * Writes the decimal digits of the number.
   */
  public void write(long n) {
    text.append(n);
  }

  public void append(String s) {
    write(s);
  }

  public String getText() {
    return text.toString();
  }

  public String getValue() {
    return getText();
  }

  public void setValue(String s) {
    clear();
    write(s);
  }

  public boolean startsWith(String prefix) {
    return getText().startsWith(prefix);
  }

  /**
   * Removes the first n characters.
   */
  public void delete(int n) {
    text.delete(0, n);
  }

  public void clear() {
    text.setLength(0);
  }

  public byte[] toBytes() {
    return getText().getBytes(StandardCharsets.ISO_8859_1);
  }

  public int length() {
    return text.length();
  }
}
