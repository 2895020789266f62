package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed statement: its target table, its fields and its WHERE. The parser fills the fields.
 */
public abstract class XeroQuery implements QueryNode
{
	protected TableReference table;
	protected WhereClause where;
	protected XeroFieldList<XeroField> fields = new XeroFieldList<>();
	
	public TableRef getTableRef()
	 { return table; }
	
	public String getTableName()
	 { return (table == null) ? null : table.getName(); }
	
	/**
	 * The WHERE condition, or null.
	 */
	public WhereClause getWhere()
	 { return where; }
	
	/**
	 * The select list (empty for *), the INSERT columns with their values, or the SET pairs.
	 */
	public XeroFieldList<XeroField> getFields()
	 { return fields; }
	
	/**
	 * The literal values the statement gives the column: EQUAL and IN conditions of the WHERE, then
	 * the field values; once each, in order.
	 */
	public List<String> findValues(final String column, final Object unused)
	{
		final List<String> values = new ArrayList<>();
		XeroQueryBuilder.collectFilterValues(where, values, column);
		XeroField.addValues(fields, column, values);
		return values;
	}
}
