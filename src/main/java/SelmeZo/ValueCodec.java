package SelmeZo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decoding and formatting of attribute values.
 */
public class ValueCodec {
  /**
   * Appends data[offset, offset+length) decoded as UTF-8.
   */
  public static void decodeText(TextBuffer out, byte[] data, int offset, int length) {
    out.append(ByteStrings.decode(data, offset, length));
  }

  /**
   * The time of an empty value: the epoch, in milliseconds like readTime.
   */
  public static long defaultTime() {
    return 0L;
  }

  /**
   * Appends the time (milliseconds since the epoch) formatted in UTC with English month names.
   */
  public static void formatTime(long time, String pattern, TextBuffer out) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    out.write(format.format(new Date(time)));
  }

  /**
   * Appends the first count bytes (at most data.length) as lower-case hex digits.
   */
  public static void appendHex(byte[] data, int count, TextBuffer out) {
    out.write(HexFormat.of().formatHex(data, 0, Math.min(count, data.length)));
  }
}
