package SelmeZo;

import java.util.regex.Pattern;

/**
 * Null-safe static string helpers used by the provider classes.
 */
public class StringUtils {
  /**
   * def when v is null or empty, otherwise v.
   */
  public static String defaultIfEmpty(String v, String def) {
    return isEmpty(v) ? def : v;
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }

  /**
   * Case-sensitive; false when either argument is null.
   */
  public static boolean contains(String s, String part) {
    return s != null && part != null && s.contains(part);
  }

  /**
   * "true" or "false" in any case; anything else gives def.
   */
  public static boolean parseBoolean(String s, boolean def) {
    if ("true".equalsIgnoreCase(s)) {
      return true;
    } else if ("false".equalsIgnoreCase(s)) {
      return false;
    }
    return def;
  }

  public static boolean toBoolean(String s, boolean def) {
    return parseBoolean(s, def);
  }

  /**
   * A decimal int; null, empty or non-numeric text gives def.
   */
  public static int parseInt(String s, int def) {
    try {
      return s == null ? def : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static String exceptionToString(Exception e) {
    return ExceptionMessages.format(e);
  }

  public static String getMessage(Exception e) {
    return ExceptionMessages.format(e);
  }

  /**
   * Decodes the escapes of a JSON string (\" \\ \/ \b \f \n \r \t \\uXXXX); with stripQuotes the
   * surrounding double quotes are removed first.
   */
  public static String unescape(String s, boolean stripQuotes) {
    if (s == null) {
      return null;
    }
    if (stripQuotes && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      s = s.substring(1, s.length() - 1);
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 >= s.length()) {
        sb.append(c);
        continue;
      }
      char n = s.charAt(++i);
      switch (n) {
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'u':
          sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
          i += 4;
          break;
        default: sb.append(n);
      }
    }
    return sb.toString();
  }

  /**
   * Collapses runs of whitespace to one space and trims; null gives "".
   */
  public static String normalize(String s) {
    return s == null ? "" : s.trim().replaceAll("\\s+", " ");
  }

  public static boolean isEqual(String a, String b, boolean ignoreCase) {
    if (a == null || b == null) {
      return a == b;
    }
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  /**
   * Null-safe comparison of names (identifiers, setting values), ignoring case.
   */
  public static boolean areEqual(String a, String b) {
    return isEqual(a, b, true);
  }

  /**
   * The error component reported for a failed operation, e.g. "XeroOpsDownload".
   */
  public static String errorCodeFor(String operation) {
    return "XeroOps" + defaultIfEmpty(operation, "");
  }

  /**
   * Keeps only the characters A-Z, a-z, 0-9, '_' and '-'.
   */
  public static String sanitizeId(String s) {
    return s == null ? null : s.replaceAll("[^A-Za-z0-9_-]", "");
  }

  /**
   * Splits at every occurrence of the literal delimiter (not a regex), keeping empty parts;
   * null gives no parts.
   */
  public static String[] split(String s, String delimiter) {
    if (s == null) {
      return new String[0];
    }
    return s.split(Pattern.quote(delimiter), -1);
  }

  public static String[] split(String s, char delimiter) {
    return split(s, String.valueOf(delimiter));
  }
}
