package SelmeZo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The string helpers of StringUtils plus the few that the request builder needs beside them.
 */
public class Utils extends StringUtils {
  public static String orDefault(String value, String dflt) {
    return defaultIfEmpty(value, dflt);
  }

  /**
   * Like split; trim trims each part. Empty text gives no values.
   */
  public static String[] splitValues(String s, boolean trim, String delimiter) {
    if (isEmpty(s)) {
      return new String[0];
    }
    String[] parts = split(s, delimiter);
    for (int i = 0; trim && i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return isEqual(a, b, true);
  }

  public static int toInt(String s, int dflt) {
    return parseInt(s, dflt);
  }

  /**
   * Strict, like Integer.parseInt.
   */
  public static int parseInt(String s) {
    return Integer.parseInt(s);
  }

  public static String intToString(int i) {
    return Integer.toString(i);
  }

  /**
   * Replaces each "{n}" with args[n] as plain text; quotes are left as they are.
   */
  public static String format(String pattern, String[] args) {
    Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(pattern);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      int n = Integer.parseInt(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(n < args.length ? String.valueOf(args[n]) : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public static String escapeXml(String s) {
    if (s == null) {
      return null;
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Copies every key of from, with all its indexed values, into to; clearTarget empties to first.
   * The copy is independent of from.
   */
  public static void copyValues(XeroDataMap from, XeroDataMap to, boolean clearTarget) {
    if (clearTarget) {
      to.remove("*");
    }
    to.putAll(from);
  }

  public static String describe(Exception e) {
    return ExceptionMessages.format(e);
  }
}
