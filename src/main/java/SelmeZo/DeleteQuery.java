package SelmeZo;

/**
 * A parsed DELETE FROM t WHERE ...
 */
public class DeleteQuery extends XeroQuery
{
}
