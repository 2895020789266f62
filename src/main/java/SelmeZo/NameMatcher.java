package SelmeZo;

/**
 * Matches the names of joined columns and tables, as IdentifierUtils.sameName does.
 */
public class NameMatcher
{
	public static boolean matches(final String a, final String b)
	 { return IdentifierUtils.sameName(a, b); }
}
