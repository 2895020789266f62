package SelmeZo;

/**
 * A planning step over a parsed statement (its context): prepare, build the root node, then
 * transform it.
 */
public abstract class QueryStepBase
{
	protected ParsedQuery context;
	
	public void setContext(final ParsedQuery context)
	 { this.context = context; }
	
	protected abstract void prepare() throws Exception;
	
	protected abstract QueryNode createRoot() throws Exception;
	
	protected abstract QueryNode apply(QueryNode root) throws Exception;
	
	/**
	 * Runs the step and returns the node it produced.
	 */
	public QueryNode run() throws Exception
	{
		prepare();
		return apply(createRoot());
	}
}
