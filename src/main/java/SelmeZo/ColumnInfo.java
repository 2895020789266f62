package SelmeZo;

/**
 * A column of a result set, described by a column definition.
 */
public class ColumnInfo extends ColumnDefinition
{
	private ColumnInfo(final String name, final ColumnDefinition def)
	 { super(name, def.getType(), def.getSize(), def.isKey(), def.getProperties()); }
	
	/**
	 * The column takes its name from name, and its type, size, key flag and properties from def.
	 * The ordinal, the schema, the table and the label are not kept.
	 */
	public static ColumnInfo create(final int ordinal, final String schema, final String table, final String name, final String label, final ColumnDefinition def)
	 { return new ColumnInfo(name, def); }
}
