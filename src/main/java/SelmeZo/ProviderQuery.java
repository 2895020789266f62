package SelmeZo;

/**
 * A statement handed to the provider to run.
 */
public class ProviderQuery
{
	private final SqlStatement statement;
	
	/**
	 * The second argument is part of the callers' signature and not used.
	 */
	public ProviderQuery(final SqlStatement statement, final int unused)
	 { this.statement = statement; }
	
	public SqlStatement getStatement()
	 { return statement; }
}
