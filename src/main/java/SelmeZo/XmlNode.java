package SelmeZo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds an XML fragment from element paths such as
 * "/Invoices/Invoice/LineItems/LineItem[1]/Quantity". Paths share their elements; an index in
 * brackets names one of several siblings of that name. Values are escaped, except the ready XML
 * placed with addXml.
 */
public class XmlNode {
  private final String name;

  private final String index;

  private final List<XmlNode> children = new ArrayList<>();

  private String content;

  private boolean single;

  public XmlNode() {
    this(null, null);
  }

  private XmlNode(String name, String index) {
    this.name = name;
    this.index = index;
  }

  /**
   * When true, adding a path whose last element already holds a value adds a sibling element
   * instead of replacing the value.
   */
  public void setSingle(boolean single) {
    this.single = single;
  }

  public void add(String path, String value) {
    element(path).content = Utils.escapeXml(value == null ? "" : value);
  }

  /**
   * Places XML text at the path as it is.
   */
  public void addXml(String path, String xml) {
    element(path).content = xml == null ? "" : xml;
  }

  private XmlNode element(String path) {
    List<String> segments = segments(path);
    XmlNode node = this;
    for (int i = 0; i < segments.size(); i++) {
      String s = segments.get(i);
      int bracket = s.indexOf('[');
      String elementName = bracket < 0 ? s : s.substring(0, bracket);
      String siblingIndex = bracket < 0 ? null : s.substring(bracket + 1, s.length() - 1);
      XmlNode child = null;
      for (XmlNode c : node.children) {
        if (c.name.equals(elementName) && Objects.equals(c.index, siblingIndex)) {
          child = c;
        }
      }
      if (child == null || single && i == segments.size() - 1 && child.content != null) {
        child = new XmlNode(elementName, siblingIndex);
        node.children.add(child);
      }
      node = child;
    }
    return node;
  }

  /**
   * The non-empty parts of a "/"-separated path.
   */
  static List<String> segments(String path) {
    List<String> segments = new ArrayList<>();
    for (String s : path == null ? new String[0] : path.split("/")) {
      if (!s.isEmpty()) {
        segments.add(s);
      }
    }
    return segments;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    write(sb);
    return sb.toString();
  }

  private void write(StringBuilder sb) {
    if (name != null) {
      sb.append('<').append(name).append('>');
    }
    if (content != null) {
      sb.append(content);
    }
    for (XmlNode c : children) {
      c.write(sb);
    }
    if (name != null) {
      sb.append("</").append(name).append('>');
    }
  }
}
