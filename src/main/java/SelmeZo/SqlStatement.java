/*
 * Parses the text of one SQL statement into the query tree the planning steps start from. The
 * Parser constructor first splits the whole text into tokens and records where each one starts;
 * statement() then descends through select, insert, update or delete, consuming tokens by
 * advancing pos. Each syntax error reports the 1-based character position of the token where
 * parsing stopped. An INSERT ... SELECT becomes a FilteredXeroQuery around the SELECT, which is
 * the subquery QueryNodeBuilder steps into.
 */
package SelmeZo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A statement parsed from SQL text: SELECT (columns or *, FROM with alias or a VALUES table, JOIN
 * ... ON, WHERE, LIMIT, OFFSET), INSERT ... VALUES, INSERT ... SELECT, UPDATE ... SET and DELETE.
 * Keywords may be written in any case; names plain, [bracketed] or dotted.
 */
public class SqlStatement extends ParsedQuery
{
	/**
	 * The root is cast to XeroQuery, so passing any other kind of QueryNode fails with a
	 * ClassCastException.
	 */
	public SqlStatement(final QueryNode root)
	 { super((XeroQuery)root); }
	
	/**
	 * A syntax error raises a XeroException naming the position and the text where it failed.
	 */
	public static SqlStatement parse(final String sql) throws XeroException
	 { return new SqlStatement(new Parser(sql).statement()); }
	
	/**
	 * Recursive descent over the tokens of one statement. A token keeps its text as written, so
	 * its first character tells its kind: ' a string, [ a bracketed name, a digit a number.
	 */
	private static final class Parser
	{
		/**
		 * isName rejects these words, so an unbracketed keyword is never taken as a name; for
		 * example, in FROM t WHERE the WHERE is not read as an alias, while [Select] is accepted
		 * as a name.
		 */
		private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "AND", "OR", "IN", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "ON", "AS",
			"LIMIT", "OFFSET", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "NULL");
		
		/**
		 * The keys also drive the tokenizer's two-character lookahead, which is what makes <=, >=,
		 * <> and != single tokens.
		 */
		private static final Map<String, ComparisonOperator> OPERATORS = Map.of("=", ComparisonOperator.EQUAL,
			"!=", ComparisonOperator.NOT_EQUAL, "<>", ComparisonOperator.NOT_EQUAL, "<", ComparisonOperator.LESS,
			">", ComparisonOperator.GREATER, "<=", ComparisonOperator.LESS_EQUAL, ">=", ComparisonOperator.GREATER_EQUAL);
		
		/**
		 * tokens and starts are parallel lists: starts holds the offset of each token in the text,
		 * which error() uses to report positions.
		 */
		private final List<String> tokens = new ArrayList<>();
		private final List<Integer> starts = new ArrayList<>();
		/**
		 * Index of the next unconsumed token; each parsing method moves it forward only past what
		 * it accepts.
		 */
		private int pos;
		
		Parser(final String sql) throws XeroException
		{
			final int n = sql.length();
			
			for (int ii = 0; ii < n; )
			{
				final char c = sql.charAt(ii);
				int jj = ii + 1;
				
				if (Character.isWhitespace(c))
				{
					ii++;
					continue;
				}
				
				if (c == '\'' || c == '[')
				{
					// A doubled closing character stands for itself.
					final char close = (c == '[') ? ']' : '\'';
					
					// A doubled closing character is skipped as a pair. In 'it''s', the first ' of
					// '' is followed by another ', so jj moves by 2; the final ' is not followed
					// by ', so the loop stops on it.
					while (jj < n && (sql.charAt(jj) != close || (jj + 1 < n && sql.charAt(jj + 1) == close)))
						jj += (sql.charAt(jj) == close) ? 2 : 1;
					
					if (jj >= n)
						throw new XeroException("SqlStatement", "SQL syntax error at position " + (ii + 1) + ": " + c + " is not closed.");
					
					// Moves past the closing character so the token keeps both delimiters, which
					// operand() and identifier() later strip.
					jj++;
				}
				else if (Character.isDigit(c))
				{
					// Digits and dots form one token, so 3.14 stays whole; a token such as 1.2.3
					// is rejected later by operand() with "expected a number".
					while (jj < n && (Character.isDigit(sql.charAt(jj)) || sql.charAt(jj) == '.'))
						jj++;
				}
				else if (isWordChar(c))
				{
					while (jj < n && isWordChar(sql.charAt(jj)))
						jj++;
				}
				else if (OPERATORS.containsKey(sql.substring(ii, Math.min(n, ii + 2))))
					jj++;
				
				tokens.add(sql.substring(ii, jj));
				starts.add(ii);
				ii = jj;
			}
		}
		
		/**
		 * Digits count as word characters, so a1 is one token; isName separately refuses a token
		 * that starts with a digit.
		 */
		private static boolean isWordChar(final char c)
		 { return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$'; }
		
		/**
		 * Returns an empty string past the end, so is() and accept() simply fail there and error()
		 * reports the end of the statement.
		 */
		private String peek()
		 { return (pos < tokens.size()) ? tokens.get(pos) : ""; }
		
		private boolean is(final String text)
		 { return peek().equalsIgnoreCase(text); }
		
		private boolean accept(final String text)
		{
			if (!is(text))
				return false;
			
			pos++;
			return true;
		}
		
		private void expect(final String text) throws XeroException
		{
			if (!accept(text))
				throw error(text);
		}
		
		private XeroException error(final String expected)
		{
			final String where = (pos < tokens.size()) ? "at position " + (starts.get(pos) + 1) + " near '" + peek() + "'" : "at the end of the statement";
			return new XeroException("SqlStatement", "SQL syntax error " + where + ": expected " + expected + ".");
		}
		
		XeroQuery statement() throws XeroException
		{
			final XeroQuery query;
			
			// Uses is rather than accept because select() expects the SELECT keyword itself, which
			// lets it be shared with INSERT ... SELECT and IN subqueries.
			if (is("SELECT"))
				query = select();
			
			else if (accept("INSERT"))
				query = insert();
			
			else if (accept("UPDATE"))
				query = update();
			
			else if (accept("DELETE"))
				query = delete();
			
			else
				throw error("SELECT, INSERT, UPDATE or DELETE");
			
			// A trailing semicolon is optional, but any token left after it raises an error.
			accept(";");
			
			if (pos < tokens.size())
				throw error("the end of the statement");
			
			return query;
		}
		
		private SelectStatement select() throws XeroException
		{
			final SelectStatement select = new SelectStatement();
			expect("SELECT");
			
			if (!accept("*"))
			{
				do
				{
					final Expression item = operand();
					// The output name is the AS alias if one is given, otherwise the column's own
					// name; a literal without an alias gets null.
					final String name = accept("AS") ? identifier() : (item instanceof ColumnExpression) ? ((ColumnExpression)item).getName() : null;
					select.fields.add(new XeroField(name, item));
				}
				while (accept(","));
			}
			
			expect("FROM");
			select.table = tableReference();
			
			// Only JOIN and INNER JOIN are parsed. LEFT, RIGHT, FULL and CROSS are reserved words
			// but end the SELECT here, so their tokens are left over and statement() raises an
			// error.
			while (is("JOIN") || is("INNER"))
			{
				accept("INNER");
				expect("JOIN");
				final TableReference joined = tableReference();
				expect("ON");
				select.joins.add(new JoinClause(joined, condition()));
			}
			
			if (accept("WHERE"))
				select.where = condition();
			
			if (accept("LIMIT"))
				select.limit = integer();
			
			if (accept("OFFSET"))
				select.offset = integer();
			
			return select;
		}
		
		private XeroQuery insert() throws XeroException
		{
			expect("INTO");
			final TableReference table = table(names(), null);
			final List<String> columns = new ArrayList<>();
			expect("(");
			
			do
				columns.add(columnName());
			while (accept(","));
			
			expect(")");
			final InsertQuery insert;
			
			if (accept("VALUES"))
			{
				insert = new InsertQuery();
				final Expression[] values = row().getValues();
				
				// The counts must match: INSERT INTO t (a, b) VALUES (1) reports 2 columns but 1
				// values.
				if (values.length != columns.size())
					throw new XeroException("SqlStatement", "SQL syntax error: " + columns.size() + " columns but " + values.length + " values.");
				
				for (int ii = 0; ii < values.length; ii++)
					insert.fields.add(new XeroField(columns.get(ii), values[ii]));
			}
			else
			{
				// The SELECT supplies the rows, so each listed column only gets a NULL literal as
				// its value.
				insert = new FilteredXeroQuery(select());
				
				for (final String column : columns)
					insert.fields.add(new XeroField(column, new LiteralExpression(XeroFieldValue.NULL)));
			}
			
			insert.table = table;
			return insert;
		}
		
		private XeroQuery update() throws XeroException
		{
			final UpdateQuery update = new UpdateQuery();
			update.table = table(names(), null);
			expect("SET");
			
			do
			{
				final String column = columnName();
				expect("=");
				update.fields.add(new XeroField(column, operand()));
			}
			while (accept(","));
			
			if (accept("WHERE"))
				update.where = condition();
			
			return update;
		}
		
		private XeroQuery delete() throws XeroException
		{
			final DeleteQuery delete = new DeleteQuery();
			expect("FROM");
			delete.table = table(names(), null);
			
			if (accept("WHERE"))
				delete.where = condition();
			
			return delete;
		}
		
		/**
		 * A named table with an optional alias, or (VALUES (...), ...) AS alias(cols).
		 */
		private TableReference tableReference() throws XeroException
		{
			// Without an opening parenthesis this is a named table; otherwise it is an inline
			// VALUES table.
			if (!accept("("))
			{
				final List<String> names = names();
				accept("AS");
				return table(names, isName() ? identifier() : null);
			}
			
			final XeroFieldList<Expression> rows = new XeroFieldList<>();
			expect("VALUES");
			
			do
				rows.add(row());
			while (accept(","));
			
			expect(")");
			accept("AS");
			// A VALUES table must have an alias; the list of column names after it is optional.
			final String alias = identifier();
			XeroFieldList<Expression> columns = null;
			
			if (accept("("))
			{
				columns = new XeroFieldList<>();
				
				do
					columns.add(new ColumnExpression(null, columnName()));
				while (accept(","));
				
				expect(")");
			}
			
			return new DerivedTable(alias, columns, rows);
		}
		
		/**
		 * The last name is the table, the ones before it the schema and the catalog.
		 */
		private static TableReference table(final List<String> names, final String alias)
		{
			final int n = names.size();
			// Names are read from the right: a.b.c gives catalog a, schema b and table c. With
			// four or more names, the names before the last three are dropped.
			return new TableReference((n > 2) ? names.get(n - 3) : null, (n > 1) ? names.get(n - 2) : null, names.get(n - 1), alias);
		}
		
		private WhereClause condition() throws XeroException
		{
			// OR binds looser than AND and both group to the left: a=1 OR b=2 AND c=3 gives
			// Or(a=1, And(b=2, c=3)).
			WhereClause condition = conjunction();
			
			while (accept("OR"))
				condition = new LogicalExpression(LogicalOperator.Or, condition, conjunction());
			
			return condition;
		}
		
		private WhereClause conjunction() throws XeroException
		{
			WhereClause condition = comparison();
			
			while (accept("AND"))
				condition = new LogicalExpression(LogicalOperator.And, condition, comparison());
			
			return condition;
		}
		
		private WhereClause comparison() throws XeroException
		{
			// A parenthesis here opens a grouped condition, not a parenthesized operand.
			if (accept("("))
			{
				final WhereClause condition = condition();
				expect(")");
				return condition;
			}
			
			final Expression left = operand();
			
			if (accept("IN"))
			{
				expect("(");
				// Parses the contents of IN (...) as a subquery when they start with SELECT,
				// otherwise as a list of operands.
				final Expression right = is("SELECT") ? new SubqueryExpression(select()) : new RowValueExpression(operands());
				expect(")");
				return new ComparisonExpression(ComparisonOperator.IN, left, right);
			}
			
			final ComparisonOperator operator = OPERATORS.get(peek());
			
			if (operator == null)
				throw error("a comparison");
			
			pos++;
			return new ComparisonExpression(operator, left, operand());
		}
		
		private RowValueExpression row() throws XeroException
		{
			expect("(");
			final RowValueExpression row = new RowValueExpression(operands());
			expect(")");
			return row;
		}
		
		private Expression[] operands() throws XeroException
		{
			final List<Expression> operands = new ArrayList<>();
			
			do
				operands.add(operand());
			while (accept(","));
			
			return operands.toArray(new Expression[0]);
		}
		
		/**
		 * A string, number or NULL literal, or a column with its qualifier.
		 */
		private Expression operand() throws XeroException
		{
			final String token = peek();
			
			if (token.startsWith("'"))
			{
				pos++;
				// Strips the quotes and undoubles embedded ones, so 'it''s' becomes it's.
				final String text = token.substring(1, token.length() - 1).replace("''", "'");
				return new LiteralExpression(new XeroFieldValue(XeroValueType.STRING, text));
			}
			
			if (accept("NULL"))
				return new LiteralExpression(XeroFieldValue.NULL);
			
			// The tokenizer splits -5 into - and 5, so the sign is consumed here and applied to
			// the parsed value; a minus followed by anything but a number reports "expected a
			// number".
			if (token.equals("-") || (!token.isEmpty() && Character.isDigit(token.charAt(0))))
			{
				final boolean negative = accept("-");
				
				try
				{
					final BigDecimal number = new BigDecimal(peek());
					pos++;
					return new LiteralExpression(new XeroFieldValue(XeroValueType.NUMBER, negative ? number.negate() : number));
				}
				catch (NumberFormatException e)
				{
					throw error("a number");
				}
			}
			
			final List<String> names = names();
			// The last name is the column and any names before it form the table qualifier, so
			// t.col gives column col of table t.
			final String column = names.remove(names.size() - 1);
			return new ColumnExpression(names.isEmpty() ? null : table(names, null), column);
		}
		
		private int integer() throws XeroException
		{
			try
			{
				// Integer.parseInt rejects 1.5. Because - is a separate token, a negative LIMIT or
				// OFFSET cannot be written either.
				final int value = Integer.parseInt(peek());
				pos++;
				return value;
			}
			catch (NumberFormatException e)
			{
				throw error("a whole number");
			}
		}
		
		/**
		 * A dotted name: the last part, without qualifier.
		 */
		private String columnName() throws XeroException
		{
			final List<String> names = names();
			return names.get(names.size() - 1);
		}
		
		private List<String> names() throws XeroException
		{
			final List<String> names = new ArrayList<>();
			
			do
				names.add(identifier());
			while (accept("."));
			
			return names;
		}
		
		private boolean isName()
		{
			final String token = peek();
			
			if (token.startsWith("["))
				return true;
			
			// A name starts with a word character other than a digit and is not a reserved word,
			// compared in upper case; a bracketed token is always accepted as a name.
			return !token.isEmpty() && isWordChar(token.charAt(0)) && !Character.isDigit(token.charAt(0)) && !RESERVED.contains(token.toUpperCase());
		}
		
		private String identifier() throws XeroException
		{
			if (!isName())
				throw error("a name");
			
			final String token = tokens.get(pos++);
			// Removes the brackets and undoubles ]], so [a]]b] becomes a]b.
			return token.startsWith("[") ? token.substring(1, token.length() - 1).replace("]]", "]") : token;
		}
	}
}
