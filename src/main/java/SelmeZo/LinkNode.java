package SelmeZo;

/**
 * A column taking part in a join condition; ConnectedSets groups the columns joined to each other.
 */
public class LinkNode
{
	private final ColumnRef column;
	
	public LinkNode(final ColumnRef column)
	 { this.column = column; }
	
	public ColumnRef getColumn()
	 { return column; }
}
