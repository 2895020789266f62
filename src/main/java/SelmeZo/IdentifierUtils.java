package SelmeZo;

/**
 * Comparison of SQL identifiers.
 */
public class IdentifierUtils
{
	/**
	 * Identifiers are the same name when they are equal ignoring case; two nulls are the same.
	 */
	public static boolean sameName(final String a, final String b)
	 { return (a == null) ? (b == null) : a.equalsIgnoreCase(b); }
}
