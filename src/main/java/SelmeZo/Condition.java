package SelmeZo;

/**
 * A condition node: a comparison or two conditions joined by AND or OR.
 */
public abstract class Condition extends WhereClause
{
}
