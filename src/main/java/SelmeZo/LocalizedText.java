package SelmeZo;

/**
 * Looks up the user-facing text of a message; the messages are in English only.
 */
public class LocalizedText
{
	public static String translate(final String text)
	 { return text; }
}
