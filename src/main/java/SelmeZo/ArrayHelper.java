package SelmeZo;

/**
  Array copying helper.
 */
class ArrayHelper
{
	/** Same as System.arraycopy. */
	static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}
}
