package SelmeZo;

/**
 * A parsed UPDATE: its fields are the SET pairs.
 */
public class UpdateQuery extends XeroQuery
{
}
