package SelmeZo;

import java.util.ArrayList;

/**
 * An ordered list of the parts of a statement (fields, expressions, joins).
 */
public class XeroFieldList<T> extends ArrayList<T>
{
}
