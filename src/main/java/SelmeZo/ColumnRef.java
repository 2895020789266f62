package SelmeZo;

/**
 * A column named together with the table it belongs to.
 */
public interface ColumnRef
{
	String getName();
	
	TableRef getTable();
}
