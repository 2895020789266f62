package SelmeZo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class ConnectedSets extends ArrayList<HashSet<LinkNode>> {
  /**
   * If y is in no set, y joins the set containing x, or a new set holding x and y is added.
   */
  public void union(LinkNode x, LinkNode y) {
    HashSet<LinkNode> yset = null;

    // Find set containing y
    for (HashSet<LinkNode> s : this) {
      if (s.contains(y)) {
        yset = s;
        break;
      }
    }

    // There is a set containing y
    if (yset != null) {
      HashSet<LinkNode> xset = null;

      // Find set containing x
      for (HashSet<LinkNode> s : this) {
        if (s.contains(x)) {
          xset = s;
          break;
        }
      }

      // There is a set containing x
      if (xset != null && xset != yset) {
        // Merge the two sets
        for (LinkNode t : xset)
          yset.add(t);

        // Remove the old set
        remove(xset);
      } else {
        yset.add(x);
      }
    } else {
      HashSet<LinkNode> xset = null;

      // Find set containing x
      for (HashSet<LinkNode> s : this) {
        if (s.contains(x)) {
          xset = s;
          break;
        }
      }

      // Else create a new set containing x
      if (xset == null) {
        xset = new HashSet<>();
        xset.add(x);
        add(xset);
      }
      xset.add(y);
    }
  }

  // Find the set holding a column that matches column and return another column of that set in table
  public ColumnRef findMatch(ColumnRef column, TableRef table) {
    ColumnRef matched = null;
    HashSet<LinkNode> matchedSet = null;
    for (HashSet<LinkNode> c : this) {
      for (LinkNode n : c) {
        ColumnRef pn = n.getColumn();
        // There is no outer break, so when several sets match, the last one wins.
        if (NameMatcher.matches(pn.getName(), column.getName()) && NameMatcher.matches(pn.getTable().getName(), column.getTable().getName())) {
          matchedSet = c;
          matched = pn;
          break;
        }
      }
    }

    if (matchedSet != null) {
      for (LinkNode n : matchedSet) {
        ColumnRef pn = n.getColumn();
        // Returns a column other than the matched one. It is null when there is no match or no
        // other column of that table.
        if (matched != pn && NameMatcher.matches(pn.getTable().getName(), table.getName()))
          return pn;
      }
    }

    return null;
  }

  /**
   * Sets are gathered first and removed afterwards, because removing while iterating would throw
   * ConcurrentModificationException.
   */
  public void removeSmallSets() {
    List<HashSet<LinkNode>> c = null;

    for (HashSet<LinkNode> s : this) {
      if (s.size() < 2) {
        if (c == null)
          c = new ArrayList<>();
        c.add(s);
      }
    }

    if (c != null) {
      for (HashSet<LinkNode> s : c)
        remove(s);
    }
  }
}
