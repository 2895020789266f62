package SelmeZo;

/**
  Base of the byte helpers, with the shared empty array.
 */
class ByteUtils
{
	static final byte[] EMPTY_BYTES = new byte[0];
}
