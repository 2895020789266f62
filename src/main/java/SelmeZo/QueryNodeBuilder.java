package SelmeZo;

/**
 * Finds the node a planning step starts from: the parent (or, without one, the statement's query),
 * then as many levels down as set, each level being the subquery of an INSERT ... SELECT.
 */
public class QueryNodeBuilder
{
	private final ParsedQuery context;
	private final QueryNode parent;
	private int level;
	
	public QueryNodeBuilder(final ParsedQuery context, final QueryNode parent)
	{
		this.context = context;
		this.parent = parent;
	}
	
	public QueryNodeBuilder setLevel(final int level)
	{
		this.level = level;
		return this;
	}
	
	/**
	 * Null when there is no node that many levels down.
	 */
	public QueryNode build() throws Exception
	{
		QueryNode node = (parent != null) ? parent : context.getQuery();
		
		for (int ii = 0; ii < level && node != null; ii++)
			node = (node instanceof FilteredXeroQuery) ? ((FilteredXeroQuery)node).getSubquery() : null;
		
		return node;
	}
}
