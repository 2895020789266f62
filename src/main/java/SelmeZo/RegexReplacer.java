/*
 * Compiles a pattern once with flags taken from a small bit mask and offers whole-string matching,
 * a match wrapper and a static first-match replacement.
 */
package SelmeZo;

import java.util.regex.Pattern;

/** Wraps regular expression replacement operations. */
class RegexReplacer
{
	private int flags = 0;
	private Pattern pattern = null;
	
	public RegexReplacer(String input)
	{
		this(input, 0);
	}
	
	public RegexReplacer(String input, int compileFlags)
	{
		// DOTALL wins over MULTILINE: mask 3 gives DOTALL alone, mask 6 gives MULTILINE with
		// CASE_INSENSITIVE.
		flags = 0;
		
		// 1 = DOTALL, otherwise 2 = MULTILINE; 4 = CASE_INSENSITIVE
		if ((compileFlags & 1) == 1)
			flags |= Pattern.DOTALL;
		
		else if ((compileFlags & 2) == 2)
			flags |= Pattern.MULTILINE;
		
		if ((compileFlags & 4) == 4)
			flags |= Pattern.CASE_INSENSITIVE;
		
		pattern = Pattern.compile(input, flags);
	}
	
	public boolean matches(final String s)
	{
		// Matches the whole string against the compiled pattern, with its flags.
		return pattern.matcher(s).matches();
	}
	
	public RegexMatch matcher(final String input)
	{
		return new RegexMatch(input, pattern.matcher(input));
	}
	
	public static String replaceFirst(String input, String pattern, String replacement)
	{
		RegexMatch ma = new RegexReplacer(pattern, 0).matcher(input);
		
		// With no match the input is returned unchanged.
		if (!ma.find())
			return input;
		
		return ma.replace(replacement);
	}
}
