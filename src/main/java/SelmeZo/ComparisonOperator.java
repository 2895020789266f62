package SelmeZo;

/**
 * The operator of a comparison: = != (or <>) < > <= >= and IN.
 */
public enum ComparisonOperator
{
	EQUAL, NOT_EQUAL, LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, IN
}
