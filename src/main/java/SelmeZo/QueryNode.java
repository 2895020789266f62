package SelmeZo;

/**
 * A node of a parsed statement tree: the query of a statement or of a subquery.
 */
public interface QueryNode
{
}
