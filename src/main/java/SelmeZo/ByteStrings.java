package SelmeZo;

/**
  Decodes byte ranges to strings.
 */
class ByteStrings
{
	/** Decodes length bytes from offset as UTF-8; null data gives "". */
	static String decode(byte[] data, int offset, int length)
	{
		if (data == null)
			return "";
		
		return TextUtils.bytesToUtf8String(data, offset, length);
	}
}
