package SelmeZo;

/**
 * Attribute value with a value type.
 */
public class TypedValue extends AttributeBase {
  /**
   * Value type.<br>
   * <blockquote> 1 : String 2 : Time 3 : KeyId 4 : Bytes 5 : Bool 6 : Time(Seconds) </blockquote>
   */
  private int valueType;

  /**
   * Buffer for decoding string values.
   */
  private TextBuffer buffer = new TextBuffer();

  /**
   * Indent of the toString.
   */
  protected int indent;

  /**
   * Creates a new value with no type.
   */
  public TypedValue() {
    // Type 0 matches no accessor, so every getter and setter throws SdkException 111 until
    // setHeader gives a type.
    this.valueType = 0;
    this.indent = 1;
  }

  /**
   * Sets header ID with value.
   * 
   * @param headerId The header name
   * @param valueType The type of value
   */
  public void setHeader(int headerId, int valueType) {
    this.setHeaderId(headerId);
    this.valueType = valueType;
  }

  /**
   * Sets header, value and length.
   * 
   * @param headerId The header name
   * @param valueType The type of value
   * @param length The value length
   */
  public void setHeader(int headerId, int valueType, boolean length) {
    this.initHeader(headerId, length);
    this.valueType = valueType;
  }

  /**
   * Gets file attribute of valueType 1:String.
   * 
   * @return The value string.
   * @throws SdkException
   */
  public String getString() {
    // The shared buffer is cleared on each call, so the result is only the current value.
    this.checkType(1);
    this.buffer.clear();
    ValueCodec.decodeText(this.buffer, this.getValue(), 0, this.getValueLength());
    return this.buffer.getText();
  }

  /**
   * Gets the time attribute <b>(valueType = 2)</b>.
   * 
   * @return The time.
   * @throws SdkException
   */
  public long getTime() {
    this.checkType(2);
    this.rewind();
    // An empty value yields ValueCodec.defaultTime() rather than failing.
    return this.hasRemaining() ? this.readTime() : ValueCodec.defaultTime();
  }

  /**
   * Sets the time attribute <b>(valueType = 2)</b>.
   * 
   * @param time The time.
   * @throws SdkException
   */
  public void setTime(long time) {
    TextBuffer outBuf = new TextBuffer();
    this.checkType(2);
    this.encodeTime(outBuf, time);
    this.setValue(outBuf.toBytes(), outBuf.length());
    this.commit();
  }

  /**
   * Gets the time in seconds. <b>(valueType = 6)</b>.
   * 
   * @return The second value.
   * @throws SdkException
   */
  public int getSeconds() {
    this.checkType(6);
    this.rewind();
    // The four bytes are read as a signed int. toString masks it to unsigned.
    return this.readInt(4); // 4 bytes for integer
  }

  /**
   * Gets the KeyId attribute <b>(valueType = 3)</b>.
   * 
   * @return The KeyId byte array.
   * @throws SdkException
   */
  public byte[] getKeyId() {
    this.checkType(3);
    return this.getValue();
  }

  /**
   * Sets KeyId attribute <b>(valueType = 3)</b>.
   * 
   * @param keyId The KeyId byte array.
   * @throws SdkException
   */
  public void setKeyId(byte[] keyId, int keyIdLen) {
    this.checkType(3);
    this.setValue(keyId, keyIdLen);
    this.commit();
  }

  /**
   * Gets bytes attribute <b>(valueType = 4)</b>.
   * 
   * @return The byte array.
   * @throws SdkException
   */
  public byte[] getBytes() {
    this.checkType(4);
    return this.getValue();
  }

  /**
   * Gets bytes length attribute <b>(valueType = 4)</b>.
   * 
   * @return The byte array len.
   * @throws SdkException
   */
  public int getBytesLength() {
    this.checkType(4);
    return this.getValueLength();
  }

  /**
   * Sets attribute <b>(valueType = 4)</b>.
   * 
   * @param bytes The byte array.
   * @throws SdkException
   */
  public void setBytes(byte[] bytes, int len) {
    this.checkType(4);
    this.setValue(bytes, len);
    this.commit();
  }

  /**
   * Gets the bool attribute value <b>(valueType = 5)</b>.
   * 
   * @return The boolean value.
   * @throws SdkException
   */
  public boolean getBool() {
    this.checkType(5);
    // Java bytes are signed, so first bytes 0x80 to 0xFF give false, as does an empty value.
    return this.getValueLength() >= 1 && this.getValue()[0] > 0;
  }

  /**
   * Check if the current value type match to be queried or set.
   * 
   * @param valueType The value type to be queried or set.
   * @throws SdkException
   */
  private void checkType(int valueType) throws SdkException {
    if (valueType != this.valueType) {
      throw new SdkException(111, "The value type is not match.");
    }
  }

  /**
   * Get value string with identation.
   * 
   * @return The value string with identation.
   */
  @Override
  public String toString() {
    super.toString(); // for ouputing the header.
    output.write("\r\n");
    // Writes one tab per indent level.
    for (int i = this.indent; i-- > 0;) {
      output.write('\t'); // add indentation
    }
    switch (this.valueType) {
      case 1: // String
        output.write("String: ");
        output.write(this.getString());
        break;
      case 2: // Time
        output.write("Time: ");
        ValueCodec.formatTime(this.getTime(), "dd-MMM-yyyy HH:mm:ss", output);
        break;
      case 3: // KeyId
        output.write("KeyId: ");
        // Only 8 bytes of the KeyId are printed.
        ValueCodec.appendHex(this.getKeyId(), 8, output);
        break;
      case 4: // Bytes
        output.write("Bytes: ");
        ValueCodec.appendHex(this.getBytes(), this.getBytesLength(), output);
        break;
      case 5: // Bool
        output.write("Bool: ");
        output.write(this.getBool() ? "True" : "False");
        break;
      case 6: // Second
        output.write("Time(seconds): ");
        // Masking keeps the value unsigned, e.g. a raw -1 prints as 4294967295.
        output.write((long) this.getSeconds() & 0x00000000FFFFFFFFL); // must be representive in long value.
        break;
      default:
        output.write("Unknown value type!!!");
        break;
    }
    return output.getText();
  }
}
