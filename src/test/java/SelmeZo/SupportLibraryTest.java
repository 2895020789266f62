/*
 * Exercises small support classes one at a time: SSH algorithm size lookups, TypedValue and
 * KeyIdValue storage and text form, DelegatingLogger forwarding and properties, random fill, regex
 * replacement, byte building and text helpers, metadata names and cloning, and WrappedException.
 * Each test builds its own objects, so no state is shared between tests.
 */
package SelmeZo;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Tests of the support library: SSH tables, typed values, session logger and byte/text helpers.
 */
class SupportLibraryTest {
  @Test
  void sshAlgorithmSizesAndUnknownName() {
    // Sizes are in bytes; both AES block sizes looked up here are 16, and an aes256 key is 32.
    assertEquals(16, SshAlgorithms.cipherBlockSize("aes128-ctr"));
    assertEquals(32, SshAlgorithms.cipherKeySize("aes256-cbc"));
    assertEquals(64, SshAlgorithms.macLength("hmac-sha2-512", false));
    assertEquals(16, SshAlgorithms.cipherBlockSize("aes256-gcm@openssh.com"));
    // With the boolean true, the etm SHA-1 MAC reports 20 bytes.
    assertEquals(20, SshAlgorithms.macLength("hmac-sha1-etm@openssh.com", true));
    // An unknown name throws SdkException code 1005, with the name quoted in the message.
    SdkException ex = assertThrows(SdkException.class, () -> SshAlgorithms.cipherKeySize("rot13"));
    assertEquals(1005, ex.getCode());
    assertEquals("Cipher algorithm \"rot13\" not supported.", ex.getMessage());
  }

  @Test
  void typedValueRoundTripAndTypeMismatch() {
    TypedValue v = new TypedValue();
    v.setHeader(7, 2);
    v.setTime(1700000000123L);
    assertEquals(1700000000123L, v.getTime());
    // The value was stored as a time, so the string accessor throws SdkException code 111.
    assertEquals(111, assertThrows(SdkException.class, v::getString).getCode());
    // KeyIdValue stores its bytes as value type 4, so the KeyId accessor refuses it.
    KeyIdValue key = new KeyIdValue();
    // Only the first 2 of the 3 bytes are counted as the value.
    key.setBytes(new byte[] {1, 2, 3}, 2);
    assertEquals(2, key.getBytesLength());
    assertEquals(111, assertThrows(SdkException.class, key::getKeyId).getCode());
  }

  @Test
  void typedValueToStringWritesHeaderThenIndentedValue() {
    TypedValue time = new TypedValue();
    time.setHeader(7, 2);
    time.setTime(0L);
    // toString writes the header number, CRLF, a tab and the typed value; a second call gives the
    // same text, so formatting leaves the object unchanged.
    assertEquals("Header: 7\r\n\tTime: 01-Jan-1970 00:00:00", time.toString());
    assertEquals(time.toString(), time.toString());

    KeyIdValue key = new KeyIdValue();
    key.setBytes(new byte[] {1, (byte) 0xAB}, 2);
    // Only the 2 counted bytes are shown, as lowercase hex.
    assertEquals("Header: 32\r\n\t\t\tBytes: 01ab", key.toString());

    TypedValue seconds = new TypedValue();
    seconds.setHeader(9, 6);
    seconds.setValue(new byte[] {-1, -1, -1, -1}, 4);
    seconds.commit();
    // After commit, the four 0xFF bytes are read as an unsigned 32-bit count, 4294967295, not as
    // -1.
    assertEquals("Header: 9\r\n\tTime(seconds): 4294967295", seconds.toString());

    TypedValue text = new TypedValue();
    text.setHeader(1, 1);
    // The accented letter takes two UTF-8 bytes, so the length is 3, and the text decodes back to
    // two characters.
    text.setValue("h\u00e9".getBytes(java.nio.charset.StandardCharsets.UTF_8), 3);
    text.commit();
    assertEquals("Header: 1\r\n\tString: h\u00e9", text.toString());
  }

  @Test
  void delegatingLoggerForwardsEveryEventOrDropsThem() throws Exception {
    List<String> seen = new ArrayList<>();
    // The proxy records each SessionListener call as the method name plus its argument array.
    SessionListener listener = (SessionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SessionListener.class}, (p, m, a) -> seen.add(m.getName() + Arrays.toString(a)));
    DelegatingLogger forwarding = new DelegatingLogger(listener);
    DelegatingLogger dropping = new DelegatingLogger();
    List<String> expected = new ArrayList<>();
    for (Method m : SessionEvents.class.getMethods()) {
      Object[] args = new Object[m.getParameterCount()];
      for (int i = 0; i < args.length; i++) {
        // int parameters get their own index and every other parameter the text "a" plus its
        // index.
        args[i] = m.getParameterTypes()[i] == int.class ? (Object) i : "a" + i;
      }
      // The same call goes to both loggers; the one built without a listener must not throw and
      // adds nothing to seen.
      m.invoke(forwarding, args);
      m.invoke(dropping, args);
      // Proxy passes a null array to the handler for a no-argument method, so the expected text
      // uses null there too.
      expected.add(m.getName() + Arrays.toString(args.length == 0 ? null : args));
    }
    // The reflection loop covers 12 methods, and seen must list each forwarded call once, in the
    // same order.
    assertEquals(12, expected.size());
    assertEquals(expected, seen);
  }

  @Test
  void delegatingLoggerPropertiesAndUnknownName() {
    DelegatingLogger logger = new DelegatingLogger();
    // A logger with no listener answers fixed defaults as text.
    assertEquals("false", logger.getProperty("Active"));
    assertEquals("0", logger.getProperty("Timeout"));
    assertEquals("", logger.getProperty("LocalHost"));
    assertEquals("0", logger.getProperty("LocalPort"));
    assertEquals("", logger.getProperty("ProxyHost"));
    // An unknown property name throws an unchecked SdkRuntimeException whose cause is the checked
    // SdkException.
    SdkRuntimeException ex = assertThrows(SdkRuntimeException.class, () -> logger.getProperty("Color"));
    assertInstanceOf(SdkException.class, ex.getCause());
  }

  @Test
  void randomBytesOverwritesTheArray() {
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    RandomBytes random = new RandomBytes();
    random.fill(a);
    random.fill(b);
    // Each fill replaces the zeros, and two fills of 32 bytes differ.
    assertFalse(Arrays.equals(new byte[32], a));
    assertFalse(Arrays.equals(a, b));
  }

  @Test
  void regexReplacerFlagsAndReplaceFirst() {
    // Without flags the pattern finds nothing in xA\nBy.
    assertFalse(new RegexReplacer("a.b").matcher("xA\nBy").find());
    RegexMatch match = new RegexReplacer("a.b", 1 | 4).matcher("xA\nBy");
    assertTrue(match.find());
    // replace swaps the found A\nB for '-', leaving x-y.
    assertEquals("x-y", match.replace("-"));
    assertTrue(new RegexReplacer("a.b").matches("a1b"));
    assertTrue(new RegexReplacer("a.b", 4).matches("A1B"));
    // The replacement can refer to group 1 as $1; only the first digit is wrapped, so 2 stays as
    // it is.
    assertEquals("a<1>b2", RegexReplacer.replaceFirst("a1b2", "(\\d)", "<$1>"));
    // With no match, the input comes back unchanged.
    assertEquals("abc", RegexReplacer.replaceFirst("abc", "z", "q"));
  }

  @Test
  void byteArrayBuilderGrowsPast256Bytes() {
    byte[] chunk = new byte[300];
    Arrays.fill(chunk, (byte) 'a');
    // appendInt(0x1234) adds two bytes here, low byte first, and the 300-byte chunk brings the
    // total to 302.
    ByteArrayBuilder builder = new ByteArrayBuilder().appendInt(0x1234).append(chunk);
    byte[] all = builder.toByteArray();
    assertEquals(302, all.length);
    assertEquals(0x34, all[0]);
    assertEquals(0x12, all[1]);
    // toString turns each byte into a character, so the two int bytes are followed by 300 a's.
    assertEquals("a".repeat(300), builder.toString().substring(2));
  }

  @Test
  void textUtilsHelpers() {
    // Eight F digits give the unsigned value 2^32 - 1 as a long.
    assertEquals(4294967295L, TextUtils.hexToLong("FFFFFFFF"));
    // Copying 5 bytes from offset 8 of a 10-byte array stops at the array's end, giving 2.
    assertEquals(2, TextUtils.copyBytesRange(new byte[10], 8, 5).length);
    // With these flags the empty piece between the two commas is kept.
    assertArrayEquals(new String[] {"a", "", "b"}, TextUtils.split("a,,b", ",", false, true));
    assertEquals("", new ByteSlice().toString());
  }

  @Test
  void objectMetadataStripsPrefixesAndClonesKeepTheirOwnBuffers() throws Exception {
    ObjectMetadata amz = new ObjectMetadata();
    amz.setRawName("x-amz-meta-color");
    // The x-amz-meta- prefix is dropped from the stored name, and x-goog-meta- likewise below.
    assertEquals("color", amz.getRawName());
    ObjectMetadata goog = new ObjectMetadata();
    goog.setRawName("x-goog-meta-size");
    assertEquals("size", goog.getRawName());
    // The clone has its own value: setting 10 on it leaves the original's value empty, while the
    // name carries over.
    ObjectMetadata copy = (ObjectMetadata) goog.clone();
    copy.setRawValue("10");
    assertEquals("", goog.getRawValue());
    assertEquals("size", copy.getRawName());

    ColumnBindings binding = new ColumnBindings();
    binding.setName("Total");
    ColumnBindings cloned = (ColumnBindings) binding.clone();
    // Renaming the clone leaves the source's name as it was.
    cloned.setName("Amount");
    assertEquals("Total", binding.getName());
    assertEquals("Amount", cloned.getName());
  }

  @Test
  void wrappedExceptionCarriesComponentMessageAndCause() {
    IllegalStateException inner = new IllegalStateException("inner");
    WrappedException ex = new WrappedException("Files", "upload failed", inner);
    assertEquals("Files", ex.getComponent());
    assertEquals("upload failed", ex.getMessage());
    assertSame(inner, ex.getCause());
  }
}
