/*
 * Reads per-table options (sliceColumn, sliceTemplate, alwaysSlice, autoSlice) through
 * XeroQueryBuilder and uses them two ways. applySliceFilter adds an IN subquery on the slice
 * column to a SELECT's WHERE for each sliced table in FROM and the joins, changing the statement
 * in place. rewrite splits a SELECT whose filter holds several slice values into one query per
 * value. The option lookups swallow XeroException and fall back to false or null.
 */
package SelmeZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Depending on the table that is being queried, add filters for slicing data by TenantId, etc.
 */
public class SliceQueryRewriter implements QueryRewriter
{
	/**
	 * Each lookup builds a fresh query builder, so applySliceFilter builds several per sliced
	 * table.
	 */
	public static boolean hasSliceColumn(final TableGroupSettings tableGroupSettings, final String tableName)
	{
		try
		{
			final XeroQueryBuilder qb = XeroQueryBuilder.forTable(tableGroupSettings, null, null, tableName, true, true);
			return !StringUtils.isNullOrEmpty(qb.getOption("other:sliceColumn"));
		}
		catch (final XeroException xe)
		{}
		
		return false;
	}
	
	public static String getSliceColumn(final TableGroupSettings tableGroupSettings, final String tableName)
	{
		try
		{
			final XeroQueryBuilder qb = XeroQueryBuilder.forTable(tableGroupSettings, null, null, tableName, true, true);
			return qb.getOption("other:sliceColumn");
		}
		catch (final XeroException xe)
		{}
		
		return null;
	}
	
	public static String getSliceTemplate(final TableGroupSettings tableGroupSettings, final String tableName)
	{
		try
		{
			final XeroQueryBuilder qb = XeroQueryBuilder.forTable(tableGroupSettings, null, null, tableName, true, true);
			return qb.getOption("other:sliceTemplate");
		}
		catch (final XeroException xe)
		{}
		
		return null;
	}
	
	public static boolean isAlwaysSlice(final TableGroupSettings tableGroupSettings, final String tableName)
	{
		try
		{
			final XeroQueryBuilder qb = XeroQueryBuilder.forTable(tableGroupSettings, null, null, tableName, true, true);
			return StringUtils.toBoolean(qb.getOption("other:alwaysSlice"), false);
		}
		catch (final XeroException xe)
		{}
		
		return false;
	}
	
	public static boolean isAutoSlice(final TableGroupSettings tableGroupSettings, final String tableName)
	{
		try
		{
			final XeroQueryBuilder qb = XeroQueryBuilder.forTable(tableGroupSettings, null, null, tableName, true, true);
			return StringUtils.toBoolean(qb.getOption("other:autoSlice"), false);
		}
		catch (final XeroException xe)
		{}
		
		return false;
	}
	
	public static void applySliceFilter(final TableGroupSettings tableGroupSettings, final SelectStatement select, boolean isProviderTable)
	throws XeroException
	{
		if (select.getFromTable() != null)
		{
			//'@SliceTemplate' is a special keyword table name we use as the base of a nested select to
			//apply a slice filter, so it shouldn't need a slice filter added.
			// The alias is compared case-sensitively with the lowercase keyword.
			if (select.getFromTable().getAlias().equals("@slicetemplate"))
				return;
		}
		
		final XeroFieldList<JoinClause> joins = select.getJoins();
		// Slot 0 holds the FROM table, followed by each join's table in join order.
		final TableReference[] from = new TableReference[1 + joins.size()];
		from[0] = select.getFromTable();
		
		for (int ii = 0; ii < joins.size(); ii++)
			from[ii + 1] = joins.get(ii).getTable();
		
		for (int ii = 0; ii < from.length; ii++)
		{
			// A statement without a FROM table has no from[0].
			if (from[ii] == null)
				continue;
			
			final String tableName = from[ii].getName();
			// For the Files schema, an existing ObjectId equality on Associations also counts as a
			// filter that makes slicing unneeded.
			boolean isFileAssociation = StringUtils.areEqual(tableGroupSettings.getValue("Schema"), "Files")
									 && StringUtils.areEqual(tableName, "Associations");
			
			if (!hasSliceColumn(tableGroupSettings, tableName))
				continue;
			
			// alwaysSlice applies to any table; autoSlice applies only when isProviderTable is
			// true.
			if (isAlwaysSlice(tableGroupSettings, tableName) || (isAutoSlice(tableGroupSettings, tableName) && isProviderTable))
			{
				final String sliceColumn = getSliceColumn(tableGroupSettings, tableName);
				
				//If there is already a filter on the slice column or Id column, skip adding another.
				WhereClause twc = select.getWhere();
				
				if (twc != null)
				{
					// Equality or IN on the slice column or Id for this table's alias, found
					// through AND branches, means no filter is added for this table.
					if (   isEqualityFilterOn(twc, from[ii].getAlias(), sliceColumn)
						|| isEqualityFilterOn(twc, from[ii].getAlias(), "Id")
						|| (isFileAssociation && isEqualityFilterOn(twc, from[ii].getAlias(), "ObjectId")))
						continue;
				}
				
				// Example: table T with alias a, slice column S, template X without WHERE and
				// TenantId t gives SELECT * FROM [T] WHERE [a].[S] IN (X WHERE  TenantId = 't').
				// Only that WHERE clause is parsed out and added to select.
				final String tenantId = XeroQueryBuilder.findFilterValue(select.getWhere(), "TenantId");
				final String sliceTemplate = getSliceTemplate(tableGroupSettings, tableName);
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT * FROM [").append(tableName).append("]");
				sb.append(" WHERE [").append(from[ii].getAlias()).append("]");
				sb.append(".[").append(sliceColumn).append("]");
				sb.append(" IN (").append(sliceTemplate);
				
				if (!StringUtils.isNullOrEmpty(tenantId))
				{
					// The TenantId is checked before it is written inside the quoted literal; an
					// invalid value throws and no filter is added for this table.
					if (!TenantIdValidator.isValid(tenantId))
						throw new XeroException("Xero", "Provided TenantId value '" + tenantId + "' is not valid, check the Tenants view.");
					
					// Joins the tenant condition to the template's own WHERE when the uppercase
					// word appears in it, otherwise starts one.
					if (sliceTemplate.contains("WHERE"))
						sb.append(" AND ");
					else
						sb.append(" WHERE ");
					
					sb.append(" TenantId = '").append(tenantId).append("'");
				}
				
				sb.append(")");
				select.addWhere(SqlStatement.parse(sb.toString()).getSelect().getWhere());
			}
		}
	}
	
	/**
	 * Only AND branches are searched; OR and other logical operators count as no filter. In a
	 * comparison the left column is used when both sides are columns.
	 */
	private static boolean isEqualityFilterOn(final Expression filter, final String tableName, final String columnName)
	throws XeroException
	{
		if (filter instanceof LogicalExpression)
		{
			final LogicalExpression lo = (LogicalExpression)filter;
			
			if (lo.getOperator() == LogicalOperator.And)
			{
				if (isEqualityFilterOn(lo.getLeft(), tableName, columnName))
					return true;
				
				else
					return isEqualityFilterOn(lo.getRight(), tableName, columnName);
			}
		}
		else if (filter instanceof ComparisonExpression)
		{
			final ComparisonExpression co = (ComparisonExpression)filter;
			final ComparisonOperator op = co.getOperator();
			ColumnExpression cv = null;
			String v = null;
			
			if (co.getLeft() instanceof ColumnExpression)
			{
				cv = (ColumnExpression)co.getLeft();
				v = co.getLeftColumnName();
			}
			else if (co.getRight() instanceof ColumnExpression)
			{
				cv = (ColumnExpression)co.getRight();
				v = co.getRightColumnName();
			}
			
			if (cv == null)
				return false;
			
			// An unqualified column counts as belonging to the table passed in, so 'Id = 5'
			// matches any table alias.
			final String tn = (cv.getTable() == null) ? tableName : cv.getTable().getAlias();
			final boolean isEquality = (op == ComparisonOperator.IN || op == ComparisonOperator.EQUAL);
			
			if (StringUtils.areEqual(tn, tableName) && StringUtils.areEqual(v, columnName) && isEquality)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the statement is not a SELECT, its table has no slice column or the WHERE
	 * holds no slice values. Example: WHERE TenantId IN ('a','b') with slice column TenantId gives
	 * two queries, one per value.
	 */
	@Override
	public ProviderQuery[] rewrite(final ProviderProperties providerSettings, final ProviderQuery query)
	throws XeroException
	{
		final SqlStatement statement = query.getStatement();
		
		if (statement.getType() != StatementType.SELECT)
			return null;
		
		final SelectStatement select = statement.getSelect();
		final String tableName = select.getTableName();
		
		if (!hasSliceColumn(providerSettings, tableName))
			return null;
		
		final String sliceColumn = getSliceColumn(providerSettings, tableName);
		final List<String> slices = new ArrayList<>();
		XeroQueryBuilder.collectFilterValues(select.getWhere(), slices, sliceColumn);
		
		if (slices.size() == 0)
			return null;
		
		final ProviderQuery[] queries = new ProviderQuery[slices.size()];
		
		for (int ii = 0; ii < slices.size(); ii++)
		{
			final SliceValueFilter filter = new SliceValueFilter(sliceColumn, slices.get(ii));
			// Each query gets its own clone of select, which SliceValueFilter then restricts to
			// one value.
			final SqlStatement newStatement = new SqlStatement(select.clone());
			
			//Restrict the copied statement to a single slice value.
			try
			{
				filter.applyTo(newStatement);
				queries[ii] = new ProviderQuery(newStatement, 1);
			}
			catch (final XeroException xe)
			{
				// XeroException passes through unchanged; anything else is wrapped with its
				// message.
				throw xe;
			}
			catch (final Exception e)
			{
				throw new XeroException("Xero", StringUtils.getMessage(e), e);
			}
		}
		
		return queries;
	}
}
