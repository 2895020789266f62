package SelmeZo;

/**
 * A condition of a WHERE or ON clause.
 */
public abstract class WhereClause extends Expression
{
	/**
	 * Evaluates the condition against a result row, reading columns by name.
	 */
	public abstract boolean matches(XeroDataMap row);
}
