/*
 * Checks that SqlStatement.parse turns SELECT, INSERT, INSERT ... SELECT, UPDATE and DELETE text
 * into a statement model whose tables, fields, values and WHERE trees can be read back and
 * evaluated against a row. Further tests pass that model through SliceQueryRewriter, which splits
 * or extends a HistoryInvoices query on its slice column, and through ListResultSet and
 * MultipleResultSet, which serve VALUES tables as rows. A last group covers ConnectedSets, which
 * groups join columns, and QueryStep. Each test parses its own statements, and the shared props
 * object answers null for every property name.
 */
package SelmeZo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The SQL parser and model, and the query parts that rest on them.
 */
class SqlModelTest
{
	// Table options come from the table definitions, not from these properties.
	private final ProviderProperties props = new ProviderProperties()
	{
		@Override
		public String getValue(final String name)
		 { return null; }
	};
	
	@Test
	void parsesEachStatementKind() throws Exception
	{
		// The WHERE is an AND chain whose last conjunct is the c.Name IN subquery, and 'It''s'
		// writes one quote as two.
		final SelectStatement sel = SqlStatement.parse("select [Inv].[InvoiceID], Total AS t FROM dbo.[Invoices] Inv JOIN Contacts c ON c.ContactID = Inv.ContactID "
			+ "WHERE (Status = 'It''s' OR Total >= -1.5) AND Type <> 'ACCPAY' AND Id IN ('a', 'b') AND c.Name in (SELECT Name FROM Other) LIMIT 10 OFFSET 5").getSelect();
		// The bracketed dbo.[Invoices] gives the table name without brackets and the schema dbo.
		assertEquals("Invoices", sel.getTableName());
		assertEquals("dbo", sel.getFromTable().getSchema());
		assertEquals("Inv", ((ColumnExpression)sel.getFields().get(0).getExpression()).getTable().getAlias());
		// A field's name is its column name unless AS gives one, so [Inv].[InvoiceID] is InvoiceID
		// and Total AS t is t.
		assertEquals(List.of("InvoiceID", "t"), List.of(sel.getFields().get(0).getName(), sel.getFields().get(1).getName()));
		assertEquals("c", sel.getJoins().get(0).getTable().getAlias());
		assertEquals(10, sel.getLimit());
		assertEquals(5, sel.getOffset());
		// findValues matches column names without regard to case and returns the literal with the
		// doubled quote reduced to one.
		assertEquals(List.of("It's"), sel.findValues("status", null));
		// An IN list yields each of its literals in order.
		assertEquals(List.of("a", "b"), sel.findValues("ID", null));
		final XeroDataMap row = new XeroDataMap();
		row.put("Total", "3");
		row.put("Type", "ACCREC");
		row.put("Id", "b");
		row.put("Name", "Bob");
		((ComparisonExpression)((LogicalExpression)sel.getWhere()).getRight()).setInValues(List.of("Bob"));
		// Trace: Status is absent, but Total 3 >= -1.5 satisfies the OR; ACCREC <> ACCPAY; Id b is
		// in ('a', 'b'); and Bob is in the given list, so the whole AND holds.
		assertTrue(sel.getWhere().matches(row));
		row.put("Id", "z");
		// With Id z the IN ('a', 'b') conjunct fails, and with it the AND.
		assertFalse(sel.getWhere().matches(row));
		
		final SqlStatement insert = SqlStatement.parse("INSERT INTO Contacts (Name, [Tax Number]) VALUES ('A', 12)");
		assertEquals(StatementType.INSERT, insert.getType());
		// Bracketed names keep their inner space, and the unquoted 12 is typed NUMBER rather than
		// text.
		final XeroFieldList<XeroField> values = insert.getInsertValues().getFieldList();
		assertEquals("Tax Number", values.get(1).getName());
		assertEquals(XeroValueType.NUMBER, values.get(1).getValue().getType());
		// QueryValues.getValue looks names up without regard to case.
		assertEquals("A", QueryValues.getValue(insert.getQuery(), "name"));
		
		final SqlStatement multi = SqlStatement.parse("INSERT INTO Invoices (InvoiceID, Reference) SELECT id, ref FROM (VALUES ('i1', 'r1'), ('i2', NULL)) AS v(id, ref)");
		// An INSERT fed by a SELECT becomes a FilteredXeroQuery that holds the parsed select
		// itself as its subquery, the same instance.
		final FilteredXeroQuery filtered = (FilteredXeroQuery)multi.getQuery();
		assertSame(filtered.getSubquery(), multi.getSelect());
		assertEquals("v", ((DerivedTable)filtered.getSubquery().getTableRef()).getAlias());
		assertEquals(XeroValueType.NULL, filtered.getFields().get(0).getValue().getType());
		// findValues pairs target columns with the VALUES columns by position, so InvoiceID reads
		// id and Reference reads ref.
		assertEquals(List.of("i1", "i2"), filtered.findValues("InvoiceID", null));
		// The NULL in the second row is left out, so Reference yields only r1.
		assertEquals(List.of("r1"), filtered.findValues("Reference", null));
		
		final SqlStatement update = SqlStatement.parse("UPDATE Accounts SET Status = 'ARCHIVED', Code = 200 WHERE AccountID = 'x1'");
		assertEquals(StatementType.UPDATE, update.getType());
		assertEquals("Code", update.getUpdateValues().getFieldList().get(1).getName());
		assertEquals("AccountID", update.getKeyValues().getFieldList().get(0).getName());
		assertEquals("ARCHIVED", QueryValues.getValue(update.getQuery(), "Status"));
		
		// A trailing semicolon is accepted.
		final SqlStatement delete = SqlStatement.parse("delete from Contacts where ContactID = 'c9';");
		assertEquals(StatementType.DELETE, delete.getType());
		assertEquals("c9", QueryValues.getValue(delete.getQuery(), "contactid"));
		
		final ComparisonExpression in = (ComparisonExpression)SqlStatement.parse("SELECT * FROM [HistoryInvoices] WHERE [h].[InvoiceID] IN "
			+ "(SELECT [InvoiceID] FROM [Invoices] [@slicetemplate] WHERE Status = 'PAID' AND  TenantId = 'ab-12')").getSelect().getWhere();
		assertEquals(ComparisonOperator.IN, in.getOperator());
		// The outer column keeps alias h even though no FROM table declares it, and the bracketed
		// [@slicetemplate] alias keeps its @.
		assertEquals("h", ((ColumnExpression)in.getLeft()).getTable().getAlias());
		assertEquals("@slicetemplate", in.getSubquery().getFromTable().getAlias());
		assertEquals("ab-12", XeroQueryBuilder.findFilterValue(in.getSubquery().getWhere(), "TenantId"));
	}
	
	@Test
	void syntaxErrorSaysWhere()
	{
		// The first '>' is read as the operator and the second is the unexpected token; counting
		// from 1 it is character 37 (index 36), which the message reports.
		final XeroException e = assertThrows(XeroException.class, () -> SqlStatement.parse("SELECT * FROM Invoices WHERE Total >> 5"));
		assertTrue(e.getMessage().contains("position 37 near '>'"), e.getMessage());
	}
	
	@Test
	void rewriteSplitsOneStatementPerSliceValue() throws Exception
	{
		final String column = SliceQueryRewriter.getSliceColumn(props, "HistoryInvoices");
		final SqlStatement statement = SqlStatement.parse("SELECT * FROM HistoryInvoices WHERE " + column + " IN ('i1', 'i2') OR " + column + " = 'i3'");
		// Three values spread over an IN and an OR give three statements, one per value, in the
		// order written: i1, i2, i3.
		final ProviderQuery[] parts = new SliceQueryRewriter().rewrite(props, new ProviderQuery(statement, 1));
		assertEquals(3, parts.length);
		
		for (int ii = 0; ii < parts.length; ii++)
			assertEquals("i" + (ii + 1), XeroQueryBuilder.findFilterValue(parts[ii].getStatement().getSelect().getWhere(), column));
		
		// rewrite builds new statements and leaves the parsed WHERE's top-level OR in place.
		assertEquals(LogicalOperator.Or, ((LogicalExpression)statement.getSelect().getWhere()).getOperator());
		// With no condition on the slice column there is nothing to split, and rewrite returns
		// null.
		assertNull(new SliceQueryRewriter().rewrite(props, new ProviderQuery(SqlStatement.parse("SELECT * FROM HistoryInvoices"), 1)));
	}
	
	@Test
	void applySliceFilterAddsTheTemplateWithTheTenant() throws Exception
	{
		final SelectStatement select = SqlStatement.parse("SELECT * FROM HistoryInvoices h WHERE TenantId = 'ab-12'").getSelect();
		// With the flag true, an IN (subquery) on the slice column is put left of the existing
		// condition, and that subquery repeats the query's TenantId.
		SliceQueryRewriter.applySliceFilter(props, select, true);
		final ComparisonExpression in = (ComparisonExpression)((LogicalExpression)select.getWhere()).getLeft();
		assertEquals("h", ((ColumnExpression)in.getLeft()).getTable().getAlias());
		assertEquals(SliceQueryRewriter.getSliceColumn(props, "HistoryInvoices"), in.getLeftColumnName());
		assertEquals("ab-12", XeroQueryBuilder.findFilterValue(in.getSubquery().getWhere(), "TenantId"));
		
		// The tenant literal here contains quotes and OR text, and applySliceFilter throws
		// XeroException for it.
		final SelectStatement bad = SqlStatement.parse("SELECT * FROM HistoryInvoices WHERE TenantId = 'ab'' OR ''1'").getSelect();
		assertThrows(XeroException.class, () -> SliceQueryRewriter.applySliceFilter(props, bad, true));
		
		// A select with no FROM table gets no filter, so its WHERE stays null.
		final SelectStatement noFrom = new SelectStatement();
		SliceQueryRewriter.applySliceFilter(props, noFrom, true);
		assertNull(noFrom.getWhere());
	}
	
	/**
	 * Parses the text as the FROM of a SELECT * and returns that FROM; the cast fails for anything
	 * that is not a DerivedTable.
	 */
	private static DerivedTable values(final String sql) throws XeroException
	 { return (DerivedTable)SqlStatement.parse("SELECT * FROM " + sql).getSelect().getFromTable(); }
	
	@Test
	void listResultSetServesAValuesTable() throws Exception
	{
		final DerivedTable table = values("(VALUES ('a', 1), ('b', 2)) AS v(name, qty)");
		assertTrue(ListResultSet.isValuesDerivedTable(table));
		// Column names come from the alias list v(name, qty), and the numeric literal 1 is served
		// as a BigDecimal.
		final DataResultSet rs = ListResultSet.create(table);
		assertEquals("qty", rs.getColumns()[1].getName());
		assertTrue(rs.next());
		assertEquals(new BigDecimal(1), rs.getValue(1));
		assertTrue(rs.next());
		assertFalse(rs.next());
		// absolute(-1) puts the cursor before the first row, so the next call to next() returns
		// row one, 'a'.
		assertTrue(rs.absolute(-1));
		assertTrue(rs.next());
		assertEquals("a", rs.getValue(0));
	}
	
	@Test
	void multipleResultSetSkipsEmptySets() throws Exception
	{
		final MultipleResultSet all = new MultipleResultSet();
		all.addResultSet(ListResultSet.create(values("(VALUES ('a')) AS v(x)")));
		// This middle set is a DerivedTable with no columns or rows, and next() passes over it to
		// the third set.
		all.addResultSet(ListResultSet.create(new DerivedTable("e", null, new XeroFieldList<>())));
		all.addResultSet(ListResultSet.create(values("(VALUES ('b'), ('c')) AS v(x)")));
		// Before the first next() there is no current row, so getValue throws.
		assertThrows(XeroException.class, () -> all.getValue(0));
		final StringBuilder seen = new StringBuilder();
		
		while (all.next())
			seen.append(all.getValue(0));
		
		assertEquals("abc", seen.toString());
	}
	
	/**
	 * Builds a LinkNode for table.column with no schema or alias.
	 */
	private static LinkNode link(final String table, final String column)
	 { return new LinkNode(new ColumnExpression(new TableReference(null, null, table, null), column)); }
	
	@Test
	void connectedSetsGroupJoinedColumns()
	{
		final LinkNode a = link("Invoices", "ContactID"), b = link("Contacts", "ContactID"), c = link("Payments", "InvoiceID"), d = link("Invoices", "InvoiceID"), e = link("Accounts", "Code");
		final ConnectedSets sets = new ConnectedSets();
		// union(b, a) repeats a pair already joined and adds nothing; union(e, e) makes a set of
		// one. Sets stay in the order they were made.
		sets.union(a, b);
		sets.union(b, a);
		sets.union(c, d);
		sets.union(e, e);
		assertEquals(List.of(Set.of(a, b), Set.of(c, d), Set.of(e)), sets);
		// removeSmallSets drops the one-member set {e}, leaving two.
		sets.removeSmallSets();
		assertEquals(2, sets.size());
		// Joining members of two sets merges them into one set of all four.
		sets.union(c, a);
		assertEquals(List.of(Set.of(a, b, c, d)), sets);
		// y in no set joins the set that holds x
		sets.union(a, e);
		assertEquals(List.of(Set.of(a, b, c, d, e)), sets);
		// findMatch finds the set holding Invoices.ContactID without regard to case and returns
		// that set's member in CONTACTS, which is b's column.
		assertSame(b.getColumn(), sets.findMatch(link("invoices", "contactid").getColumn(), new TableRef(null, null, "CONTACTS")));
		// No member of a's set belongs to Journals, so there is no match.
		assertNull(sets.findMatch(a.getColumn(), new TableRef(null, null, "Journals")));
	}
	
	@Test
	void queryStepRunsFromTheStatement() throws Exception
	{
		final SqlStatement statement = SqlStatement.parse("INSERT INTO Contacts (Name) SELECT n FROM (VALUES ('A')) AS v(n)");
		final QueryStep step = new QueryStep();
		step.setContext(statement);
		// run() returns the statement's own query object, and a level-1 QueryNodeBuilder returns
		// the statement's own select.
		assertSame(statement.getQuery(), step.run());
		assertSame(statement.getSelect(), new QueryNodeBuilder(statement, null).setLevel(1).build());
	}
}
