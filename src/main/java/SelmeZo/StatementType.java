package SelmeZo;

/**
 * The kind of a parsed statement.
 */
public enum StatementType
{
	SELECT, INSERT, UPDATE, DELETE
}
