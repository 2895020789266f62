package SelmeZo;

/**
 * A parsed INSERT INTO t (cols) VALUES (...): its fields are the columns with their values.
 */
public class InsertQuery extends XeroQuery
{
}
