package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The column = value pairs a statement gives (INSERT values, SET pairs or WHERE keys).
 */
public class QueryValues
{
	private final XeroFieldList<XeroField> fieldList;
	
	public QueryValues(final XeroFieldList<XeroField> fieldList)
	 { this.fieldList = fieldList; }
	
	public XeroFieldList<XeroField> getFieldList()
	 { return fieldList; }
	
	/**
	 * The value the statement gives the column: a WHERE equality first, then an INSERT or SET
	 * value; null when there is none.
	 */
	public static String getValue(final XeroQuery query, final String column)
	{
		final String value = XeroQueryBuilder.findFilterValue(query.getWhere(), column);
		
		if (value != null)
			return value;
		
		final List<String> values = new ArrayList<>();
		XeroField.addValues(query.getFields(), column, values);
		return values.isEmpty() ? null : values.get(0);
	}
}
