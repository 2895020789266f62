package SelmeZo;

/**
 * The type of a literal value in a statement.
 */
public enum XeroValueType
{
	NULL, STRING, NUMBER
}
