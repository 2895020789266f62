package SelmeZo;

import java.util.regex.Matcher;

/** A matcher over one input, replacing the current match. */
class RegexMatch
{
	private final String input;
	private final Matcher matcher;
	
	public RegexMatch(String input, Matcher matcher)
	{
		this.input = input;
		this.matcher = matcher;
	}
	
	public boolean find()
	{
		return matcher.find();
	}
	
	/**
	 * Returns the input with the current match replaced; $n and \ work as in Matcher.replaceFirst.
	 */
	public String replace(String replacement)
	{
		StringBuilder sb = new StringBuilder(input.length());
		matcher.appendReplacement(sb, replacement);
		matcher.appendTail(sb);
		return sb.toString();
	}
}
