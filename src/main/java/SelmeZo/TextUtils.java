package SelmeZo;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
  Byte and string conversion, slicing and parsing helpers.
 */
class TextUtils extends ByteUtils
{
	/**
	 * A null input gives EMPTY_BYTES. Otherwise a new array of the same bytes is returned.
	 */
	public static byte[] copyBytes(final byte[] in)
	{
		if (in == null)
			return EMPTY_BYTES;
		
		return copyRange(in, 0, in.length);
	}
	
	/**
	 * offset is clamped to 0..length and count is cut to what remains. For example, length 10,
	 * offset 8, count 5 copies 2 bytes.
	 */
	public static byte[] copyBytesRange(final byte[] in, int offset, int count)
	{
		if (in == null)
			return EMPTY_BYTES;
		
		if (offset < 0)
			offset = 0;
		
		else if (offset > in.length)
			offset = in.length;
		
		if (count < 0)
			count = 0;
		
		if (offset + count > in.length)
			count = in.length - offset;
		
		return copyRange(in, offset, count);
	}
	
	private static byte[] copyRange(final byte[] in, final int offset, final int count)
	{
		byte[] out = new byte[count];
		ArrayHelper.copy(in, offset, out, 0, out.length);
		return out;
	}
	
	/**
	  Encodes an int as little-endian bytes, dropping leading zero bytes (at least one byte is kept).
	 */
	static byte[] intToBytes(int input)
	{
		// Example: 0x1234 gives {0x34, 0x12}, and 0 gives {0x00}. A negative value keeps all 4
		// bytes because its top byte is non-zero.
		int messageLength = 4;
		
		int maxEncoding = 0xFF000000;
		
		while (messageLength > 1 && (maxEncoding & input) == 0)
		{
			messageLength--;
			// An unsigned shift moves the mask to the next lower byte alone. A signed shift would
			// keep the higher bytes set.
			maxEncoding >>>= 8;
		}
		
		final byte ret[] = new byte[messageLength];
		
		// Convert the length into bytes
		for (int ii = 0; ii < messageLength; ii++)
		{
			ret[ii] = (byte)input;  //Automatically uses lower 8 bits of the int.
			input >>>= 8;
		}
		
		return ret;
	}
	
	static byte[] intToBytesOfLength(int input, int length)
	{
		// Big-endian and capped at 4 bytes. A shorter length keeps only the low bytes: 0x1234 with
		// length 3 gives {0x00, 0x12, 0x34}.
		byte ret[] = new byte[Math.min(length, 4)];
		
		// Convert the length into bytes
		for (int ii = 0; ii < ret.length; ii++)
		{
			ret[ret.length - ii - 1] = (byte)(input & 0xFF);  //Only use lower 8 bits of the int.
			input = input >> 8;  //Convert signed values in two's complement format.
		}
		
		return ret;
	}
	
	/**
	  Returns a String array containing the tokens specified
	  in <code>text</code> separated by any of the characters specified in <code>delimiters</code>.  If
	  <code>trimTokens</code> is <code>true</code>, then white space will be trimmed
	  from the start and finish of each token.  If <code>includeEmptyStrings</code> is <code>true</code>,
	  then zero length tokens will be added.
	 */
	public static String[] split(String text, String delimiters, boolean trimTokens, boolean includeEmptyStrings)
	{
		// Every delimiter character ends a token. With "," the text "a,,b" gives {"a","b"}, or
		// {"a","","b"} when includeEmptyStrings is set. A trailing delimiter never adds a final
		// empty token.
		if (text == null || text.length() == 0)
			return new String[]{};
		
		char textchars[] = text.toCharArray();
		char ch;
		final char delimchars[] = delimiters.toCharArray();
		char delimch;
		Vector<String> tokens = new Vector<>();
		int start = 0;
		int finish = 0;
		
		for (finish = 0; finish < textchars.length; finish++)
		{
			for (int ii = 0; ii < delimchars.length; ii++)
			{
				ch = textchars[finish];
				delimch = delimchars[ii];
				
				if (ch == delimch)
				{
					int tfinish = finish;
					int tstart = start;
					
					if (trimTokens)
					{
						//Skip past white space at front of token
						while (tstart < tfinish && Character.isWhitespace(textchars[tstart]))
							tstart++;
						
						//Trim trailing white space
						while (tstart < tfinish && Character.isWhitespace(textchars[tfinish - 1]))
							tfinish--;
					}
					
					if (tstart != tfinish || includeEmptyStrings)
						tokens.add(text.substring(tstart, tfinish));
					
					start = finish + 1;
					
					break;
				}
			}
		}
		
		//Add the final token found to the end of the string.
		if (start < text.length())
		{
			String token = text.substring(start);
			
			if (trimTokens)
				token = token.trim();
			
			if (token.length() > 0 || includeEmptyStrings)
				tokens.add(token);
		}
		
		return tokens.toArray(new String[]{});
	}
	
	static String bytesToString(final byte[] value)
	{
		return new String(value);
	}
	
	static String bytesToStringRange(final byte[] value, final int offset, final int count)
	{
		return new String(value, offset, count);
	}
	
	/** The given byte array contains a null terminated string, convert it and return it */
	static String bytesToCString(final byte[] value)
	{
		// Strips exactly one trailing zero byte. Arrays without one are decoded whole; null gives "".
		if (value == null || value.length <= 0 || value[value.length - 1] != 0)
			return value == null ? "" : bytesToUtf8String(value, 0, value.length);
		
		return bytesToUtf8String(value, 0, value.length - 1);
	}
	
	static String bytesToUtf8String(final byte[] value, final int offset, final int count)
	{
		// Falls back to the platform default charset if UTF8 is unavailable.
		try
		 { return new String(value, offset, count, "UTF8"); }
		catch (UnsupportedEncodingException e)
		{ return new String(value, offset, count); }
	}
	
	static byte[] stringToBytes(final String value)
	 { return value.getBytes(); }
	
	static byte[] stringToUtf8Bytes(final String value)
	{
		try
		 { return value.getBytes("UTF8"); }
		catch (UnsupportedEncodingException e)
		 { return value.getBytes(); }
	}
	
	/**
	  Parses a hexadecimal string and returns the number that it represents.
	 */
	static long hexToLong(String hex)
	{
		return Long.parseLong(hex, 16);
	}
	
	public static char charAt(StringBuffer value, int offset)
	{
		return value.charAt(offset);
	}
	
	public static String substring(StringBuffer value, int offset, int count)
	{
		// The third argument is passed to substring as the exclusive end index, not as a length.
		return value.substring(offset, count);
	}
	
	public static String substringFrom(StringBuffer value, int offset)
	{
		return value.substring(offset);
	}
	
	public static String substringFrom(String value, int offset)
	{
		return value.substring(offset);
	}
	
	/**
	 * Here too, count is used as the end index.
	 */
	public static String substring(String value, int offset, int count)
	{
		return value.substring(offset, count);
	}
	
	public static long parseDecimal(String value)
	{
		return parseLongRadix(value, 10);
	}
	
	public static long parseLongRadix(String value, int radix)
	{
		return Long.parseLong(value, radix);
	}
}
