package SelmeZo;

/**
 * A table named by a statement, with its catalog and schema when the name was dotted.
 */
public class TableRef
{
	private final String catalog;
	private final String schema;
	private final String name;
	
	public TableRef(final String catalog, final String schema, final String name)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}
	
	public String getCatalog()
	 { return catalog; }
	
	public String getSchema()
	 { return schema; }
	
	public String getName()
	 { return name; }
	
	/**
	 * The table name, as getName().
	 */
	public String getTable()
	 { return name; }
}
