package SelmeZo;

/**
 * A table in FROM or JOIN, or the qualifier of a column, with its alias.
 */
public class TableReference extends TableRef
{
	private final String alias;
	
	public TableReference(final String catalog, final String schema, final String name, final String alias)
	{
		super(catalog, schema, name);
		this.alias = alias;
	}
	
	/**
	 * The alias, or the name when there is none; never null for a named table.
	 */
	public String getAlias()
	 { return (alias == null) ? getName() : alias; }
	
	public boolean isDerived()
	 { return false; }
}
