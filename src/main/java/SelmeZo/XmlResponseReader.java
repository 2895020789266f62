package SelmeZo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads rows out of an XML answer. Each element on a row path is one row, unless it holds
 * elements of a longer row path: those are then the rows, and they repeat its values. A row gets
 * the first value of each named path (found from the nearest common ancestor of the row and the
 * path), the values of each array path joined by commas, and its descendant text elements under
 * their relative paths joined by "_". The row is written into the settings' current row and
 * handed to the listener. Elements match by local name, ignoring case.
 */
public class XmlResponseReader extends ResponseReader {
  private final List<List<String>> rowPaths = new ArrayList<>();

  private Document document;

  public XmlResponseReader(ProviderSettings settings) {
    super(settings);
  }

  @Override
  void addRowPath(List<String> path) {
    rowPaths.add(path);
  }

  public void setInput(String xml) throws XeroException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new XeroException("XeroReceiveData", "The answer is not XML: " + ExceptionMessages.getMessage(e), e);
    }
  }

  /**
   * The text of each element on the path.
   */
  public List<String> getValues(String path) {
    return texts(find(document, XmlNode.segments(path), 0));
  }

  public void parse() throws XeroException {
    for (List<String> path : rowPaths) {
      boolean nested = false;
      for (List<String> outer : rowPaths) {
        nested |= isPrefix(outer, path);
      }
      if (!nested) {
        for (Element e : find(document, path, 0)) {
          deliver(e, path);
        }
      }
    }
  }

  private void deliver(Element element, List<String> path) throws XeroException {
    boolean nested = false;
    for (List<String> inner : rowPaths) {
      if (isPrefix(path, inner)) {
        for (Element e : find(element, inner, path.size())) {
          deliver(e, inner);
          nested = true;
        }
      }
    }
    if (nested) {
      return;
    }
    deliverRow(valuePath -> {
      int common = common(path, valuePath);
      Node from = element;
      for (int up = path.size(); up > common; up--) {
        from = from.getParentNode();
      }
      return texts(find(from, valuePath, common));
    }, row -> addTexts(element, "", row));
  }

  private static void addTexts(Element element, String prefix, XeroDataMap row) {
    for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        String key = prefix + localName(c);
        if (hasElements(c)) {
          addTexts((Element) c, key + "_", row);
        } else if (row.get(key) == null) {
          row.put(key, c.getTextContent());
        }
      }
    }
  }

  /**
   * The number of leading parts two paths share, ignoring case.
   */
  static int common(List<String> a, List<String> b) {
    int n = 0;
    while (n < a.size() && n < b.size() && a.get(n).equalsIgnoreCase(b.get(n))) {
      n++;
    }
    return n;
  }

  private static boolean isPrefix(List<String> a, List<String> b) {
    return a.size() < b.size() && common(a, b) == a.size();
  }

  private static boolean hasElements(Node n) {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        return true;
      }
    }
    return false;
  }

  // The elements below from on path[start..], in document order.
  private static List<Element> find(Node from, List<String> path, int start) {
    List<Element> found = new ArrayList<>();
    if (start == path.size()) {
      if (from instanceof Element) {
        found.add((Element) from);
      }
      return found;
    }
    for (Node c = from.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element && path.get(start).equalsIgnoreCase(localName(c))) {
        found.addAll(find(c, path, start + 1));
      }
    }
    return found;
  }

  private static String localName(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  private static List<String> texts(List<Element> elements) {
    List<String> texts = new ArrayList<>();
    for (Element e : elements) {
      texts.add(e.getTextContent());
    }
    return texts;
  }
}
