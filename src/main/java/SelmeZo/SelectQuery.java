package SelmeZo;

/**
 * A SELECT, with its LIMIT and OFFSET.
 */
public abstract class SelectQuery extends XeroQuery
{
	protected int limit;
	protected int offset;
	
	/**
	 * The LIMIT; 0 when there is none.
	 */
	public int getLimit()
	 { return limit; }
	
	public int getOffset()
	 { return offset; }
}
