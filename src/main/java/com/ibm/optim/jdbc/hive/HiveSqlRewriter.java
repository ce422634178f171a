/*
 * Rewrites SQL for a Hive server by copying it token by token into the buffer out and patching out
 * in place. rewrite turns INSERT ... VALUES (...) into an INSERT ... SELECT, walks a SELECT with
 * small recursive-descent methods, and returns any other statement trimmed. nextToken copies
 * whitespace, comments and the next token into out and records its type and position. The parse
 * methods test tokenType, advance, then edit: FROM commas become JOIN, unaliased tables get their
 * own name as alias, quoted aliases get backticks, and below server level 9 BETWEEN becomes >= and
 * <=. All cursor state lives in fields reused by each call.
 */
package com.ibm.optim.jdbc.hive;

import com.ibm.optim.hiveutil.StringUtil;

import java.util.HashMap;

public class HiveSqlRewriter {

	/**
	 * rewrite calls this before each statement, because the cursor, the flags and the saved out
	 * positions still hold values from the previous one.
	 */
	final void reset() {
		notSeen = false;
		selectSeen = false;
		hasParameter = false;
		pos = 0;
		tokenType = 0;
		tokenStart = 0;
		tokenEnd = 0;
		markStart = 0;
		markEnd = 0;
		notStart = 0;
		clauseEnd = 0;
		splitPos = 0;
	}

	/**
	 * Maps an upper-cased plain word to its token type; nextToken looks a word up only when it is
	 * letters alone, so a name containing digits or '_' is never a keyword.
	 */
	private static HashMap<String, Integer> keywords = new HashMap<String, Integer>();

	private static final int BETWEEN = 0x2a;

	private static final int CREATE = 0x26;

	private static final int NOT = 0x11;

	private static final int GROUP = 0x1f;

	private static final int HAVING = 0x25;

	private static final int COMMA = 0x01;

	private static final int LIMIT = 0x20;

	private static final int INTO = 0x14;

	private static final int OR = 0x0d;

	private static final int AND = 0x0f;

	private static final int TABLE = 0x22;

	private static final int FROM = 0x12;

	private static final int JOIN = 0x15;

	private static final int WHERE = 0x21;

	private static final int SELECT = 0x24;

	private static final int INNER = 0x23;

	private static final int LEFT = 0x16;

	private static final int OUTER = 0x1c;

	/**
	 * When set, parseTableRef drops the first part of a three-part dotted name.
	 */
	boolean removeColumnQualifiers;

	/**
	 * When false, rewrite returns its input untouched, not even trimmed.
	 */
	boolean enabled;

	/**
	 * True for a server level below 9; only then are BETWEEN predicates rewritten.
	 */
	boolean oldVersion;

	private static final int SORT = 0x1a;

	private static final int RIGHT = 0x1b;

	private static final int CLUSTER = 0x29;

	private static final int ALL = 0x10;

	private static final int VALUES = 0x28;

	private static final int ON = 0x0a;

	private static final int DISTRIBUTE = 0x2c;

	private static final int ORDER = 0x33;

	static {
		keywords.put("ON", ON);
		keywords.put("AS", 0x0b);
		keywords.put("BY", 0x0c);
		keywords.put("OR", OR);
		keywords.put("IS", 0x0e);
		keywords.put("AND", AND);
		keywords.put("ALL", ALL);
		keywords.put("NOT", NOT);
		keywords.put("FROM", FROM);
		keywords.put("FULL", 0x13);
		keywords.put("INTO", INTO);
		keywords.put("JOIN", JOIN);
		keywords.put("LEFT", LEFT);
		keywords.put("LIKE", 0x17);
		keywords.put("NULL", 0x18);
		keywords.put("SEMI", 0x19);
		keywords.put("SORT", SORT);
		keywords.put("RIGHT", RIGHT);
		keywords.put("OUTER", OUTER);
		keywords.put("CROSS", 0x1d);
		keywords.put("UNION", 0x1e);
		keywords.put("GROUP", GROUP);
		keywords.put("ORDER", ORDER);
		keywords.put("LIMIT", LIMIT);
		keywords.put("WHERE", WHERE);
		keywords.put("TABLE", TABLE);
		keywords.put("INNER", INNER);
		keywords.put("SELECT", SELECT);
		keywords.put("HAVING", HAVING);
		keywords.put("CREATE", CREATE);
		keywords.put("INSERT", 0x27);
		keywords.put("VALUES", VALUES);
		keywords.put("CLUSTER", CLUSTER);
		keywords.put("BETWEEN", BETWEEN);
		keywords.put("DISTINCT", 43);
		keywords.put("DISTRIBUTE", DISTRIBUTE);
	}

	private static final int UNION = 0x1e;

	public HiveSqlRewriter(int serverLevel, boolean enabled, boolean removeColumnQualifiers) {
		this.enabled = enabled;
		this.removeColumnQualifiers = removeColumnQualifiers;
		oldVersion = 9 > serverLevel;
	}

	/**
	 * Called while the comma nextToken just appended is the last character of out, so shortening
	 * by one removes exactly that comma; the space after it is copied later, leaving two spaces
	 * before the next item.
	 */
	private final void replaceCommaWithJoin() {
		// Replace the trailing comma with a JOIN
		out.setLength(out.length() - 1);
		out.append(" JOIN ");
	}

	/**
	 * Collapses out[beginRemove, endRemove) to one space and shifts the recorded out positions
	 * after it. Example: begin 10, end 12 writes a space at 10, deletes index 11, and delta is 1,
	 * so tokenStart, tokenEnd and a positive splitPos each move back one.
	 */
	private final void deleteRange(int beginRemove, int endRemove) {
		out.setCharAt(beginRemove++, ' ');
		out.delete(beginRemove, endRemove);
		final int delta = endRemove - beginRemove;
		tokenStart -= delta;
		tokenEnd -= delta;
		if (0 < splitPos)
			splitPos -= delta;
	}

	private final void nextToken() {

		final int end = sql.length();
		final int begin = pos;
		int cursor = pos;

		// The NOT state comes from the token being left, so notStart is the NOT's index in out,
		// and notSeen stays set until a WHERE, HAVING, AND or OR clears it.
		if (NOT == tokenType) {
			notSeen = true;
			notStart = tokenStart;
		}
		// 0x32 is the fallback type; it stays for an unterminated quoted or braced token and for
		// any unrecognised character.
		tokenType = 0x32;

		// Skip white space at the beginning of the token
		while (cursor < end && Character.isWhitespace(chars[cursor]))
			out.append(chars[cursor++]);

		// Inline comments
		if (cursor != end && '/' == chars[cursor] && '*' == chars[cursor + 1]) {
			final int delimStart = cursor;
			cursor += 2;
			while (cursor < end)
				if ('*' == chars[cursor] && '/' == chars[cursor + 1]) {
					cursor += 2;
					break;
				} else
					++cursor;
			out.append(chars, delimStart, cursor - delimStart);
			// Copy trailing white space as well
			while (cursor < end && Character.isWhitespace(chars[cursor]))
				out.append(chars[cursor++]);
		}

		// -1 marks the end of input, and every parse loop stops on it.
		if (end == cursor) {
			tokenType = -1;
			pos = cursor;
			return;
		}

		int tokenTextStart = cursor;

		final char curChar = chars[tokenTextStart];

		if ('(' == curChar) {
			cursor++;
			tokenType = 0x2;
		}

		else if (')' == curChar) {
			cursor++;
			tokenType = 0x3;
		}

		else if ('.' == curChar) {
			cursor++;
			tokenType = 0x4;
		}

		else if ('*' == curChar) {
			cursor++;
			tokenType = 0x9;
		}

		else if ('&' == curChar) {
			if ('&' == chars[++cursor]) {
				cursor++;
				tokenType = 0x6;
			} else
				tokenType = 0x5;
		}

		else if ('|' == curChar) {
			if ('|' == chars[++cursor]) {
				cursor++;
				tokenType = 0x6;
			} else
				tokenType = 0x5;
		}

		else if ('?' == curChar) {
			// hasParameter blocks the BETWEEN rewrite until the next WHERE, HAVING, AND or OR.
			cursor++;
			tokenType = 0x2d;
			hasParameter = true;
		}

		// Arithmetic operators
		else if ('+' == curChar || '-' == curChar || '*' == curChar || '/' == curChar || '%' == curChar ||
			'^' == curChar) {
			cursor++;
			tokenType = 0x5;
		}

		// Unary operators
		else if ('~' == curChar || '!' == curChar) {
			cursor++;
			tokenType = 0x8;
		}

		// Inequality and Equality
		else if ('=' == curChar) {
			cursor++;
			tokenType = 0x7;
		}

		else if ('>' == curChar) {
			cursor++;
			if ('=' == chars[cursor])
				cursor++;
			tokenType = 0x7;
		}

		else if ('<' == curChar) {
			// Covers <, <=, <> and <=>, all typed 0x7 like = and >=.
			cursor++;
			final char operator = chars[cursor];
			if ('=' == operator) {
				if ('>' == chars[++cursor])
					cursor++;
			} else if ('>' == operator) {
				cursor++;
			}
			tokenType = 0x7;
		}

		else if (',' == curChar) {
			cursor++;
			tokenType = COMMA;
		}

		else if ('\'' == curChar) {
			// A doubled '' inside the literal is an escaped quote and does not end it; only a
			// closed literal becomes 0x2e.
			tokenType = 0x32;
			do {
				if ('\'' == chars[++cursor]) {
					if (cursor + 1 < end && '\'' == chars[cursor + 1])
						++cursor;
					else {
						tokenType = 0x2e;
						++cursor;
						break;
					}
				}
			} while (end != cursor);
		}

		else if ('"' == curChar) {
			// Double-quoted text has no escape and becomes 0x2f once closed; backtick-quoted text
			// below becomes 0x2d, the type of a plain name.
			tokenType = 0x32;
			do {
				if ('"' == chars[++cursor]) {
					tokenType = 0x2f;
					++cursor;
					break;
				}
			} while (end != cursor);
		}

		else if ('`' == curChar) {
			tokenType = 0x32;
			do
				if (end == ++cursor)
					break;
				else if ('`' == chars[cursor]) {
					tokenType = 0x2d;
					++cursor;
					break;
				}
			while (true);
		}

		else if ('{' == curChar) {
			// Brace escapes nest through braceLevel, and a quote inside skips to the next quote so
			// braces within a literal are not counted; only a fully closed escape becomes 0x30.
			tokenType = 0x32;
			int braceLevel = 1;
			do {
				final char curc = chars[++cursor];
				if ('}' == curc) {
					++cursor;
					if (0 == --braceLevel) {
						tokenType = 0x30;
						break;
					}
				} else if ('{' == curc)
					++braceLevel;
				else if ('\'' == curc)
					while (end > ++cursor && '\'' != chars[cursor])
						;
			} while (end != cursor);
		}

		// Decimal or E-notation
		else if (Character.isDigit(curChar)) {
			// Digits, '.', 'e', 'E' and '-' all extend the number, so 1e-5 is one 0x31 token.
			tokenTextStart = cursor;
			while (++cursor < end) {
				final char cur = chars[cursor];
				if (Character.isDigit(cur) || '.' == cur || 'e' == cur || 'E' == cur || '-' == cur)
					continue;
				else
					break;
			}
			tokenType = 0x31;
		}

		// Names or keywords
		else if (Character.isLetter(curChar)) {
			// A name is letters, digits, '_' and nested [..] parts; only an all-letter word is
			// looked up as a keyword, and any name that is not one becomes 0x2d.
			tokenTextStart = cursor;
			boolean unquoted = true;
			while (++cursor < end) {
				final char cur = chars[cursor];

				if (end == cursor)
					break;
				if (Character.isLetter(cur))
					continue;
				if ('_' == cur || Character.isDigit(cur)) {
					unquoted = false;
					continue;
				}
				if ('[' == cur) {

					int bracketLevel = 1;
					cursor++;
					char bracketTest = chars[cursor];
					unquoted = false;
					while (true) {
						if ('[' == bracketTest)
							bracketLevel++;
						else if (']' == bracketTest)
							bracketLevel--;
						if (0 == bracketLevel)
							break;
						bracketTest = chars[++cursor];
					}
					continue;
				}
				break;
			}

			if (unquoted)
			{
				final String upper = sql.substring(tokenTextStart, cursor).toUpperCase();
				final Integer keyword = keywords.get(upper);
				if (null != keyword) {
					tokenType = keyword;
					// selectSeen lets rewrite treat the tokens before FROM as a select list.
					if (SELECT == tokenType) selectSeen = true;
				}
			}

			if (0x32 == tokenType)
				tokenType = 0x2d;
		}

		else {
			tokenType = 0x32;
			++cursor;
		}

		// The positions point at the token text itself, after the copied whitespace, so later
		// edits can cut, quote or insert at it.
		tokenStart = out.length();
		// Append the token text
		out.append(chars, tokenTextStart, cursor - tokenTextStart);

		tokenEnd = out.length();

		// clauseEnd marks where the current boolean term starts in out, right after its keyword;
		// the BETWEEN rewrites copy the left operand from there.
		if (WHERE == tokenType || HAVING == tokenType || AND == tokenType || OR == tokenType) {
			clauseEnd = tokenEnd;

			// Reset parameter and NOT flags when changing boolean clauses
			hasParameter = false;
			notSeen = false;
		}

		pos = cursor;
	}

	/**
	 * On a mismatch nothing is consumed, so a caller can try another type next.
	 */
	private final boolean acceptToken(int expected) {
		if (tokenType == expected) {
			nextToken();
			return true;
		} else
			return false;
	}

	private final boolean consumeToken(int expected) {
		return acceptToken(expected);
	}

	/**
	 * Gives an unaliased table its own name as alias by inserting a space and the span recorded by
	 * parseTableName right after that name: FROM db.t WHERE becomes FROM db.t t WHERE. A positive
	 * clauseEnd or splitPos moves by name length plus one.
	 */
	private final void duplicateClause() {
		final int nameLength = markEnd - markStart;
		if (0 < nameLength) {
			final int shift = nameLength + 1;
			out.insert(markEnd, ' ');
			out.insert(markEnd + 1, out.subSequence(markStart, markEnd));
			if (0 < clauseEnd)
				clauseEnd += shift;
			if (0 < splitPos)
				splitPos += shift;
		}
	}

	/**
	 * Turns a double- or single-quoted span of out into a backtick-quoted one by replacing its
	 * first and last characters; backticked or unquoted text is left as it is.
	 */
	private final void quoteIdentifier(int start, int end) {
		final char first = out.charAt(start);
		if ('`' == first)
			return;
		if ('"' == first || '\'' == first) {
			out.setCharAt(start, '`');
			out.setCharAt(end - 1, '`');
		}
	}

	// Appends the left operand of BETWEEN, without the parentheses that open before it and close after it
	private final void appendOperand(int start, int end) {
		// For the span " (x " open is 1, so a space is appended, start moves past that '(' and "x
		// " is appended.
		int open = 0;
		for (int i = start; i < end; i++)
			if ('(' == out.charAt(i))
				++open;
			else if (')' == out.charAt(i))
				--open;
		if (0 < open)
			out.append(' ');
		while (0 < open--)
			start = out.indexOf("(", start) + 1;
		out.append(out.subSequence(start, end));
	}

	/**
	 * Called with >= already in place of BETWEEN; scans to the BETWEEN's AND and appends a copy of
	 * the left operand, from clauseEnd through splitPos, followed by <=. WHERE x BETWEEN 1 AND 2
	 * becomes WHERE x >= 1 AND x <= 2, the caller's loop then copying the upper bound. Returns
	 * false at end of input.
	 */
	private final boolean rewriteBetween() {
		// Both bounds are read first, because reaching the AND below moves clauseEnd.
		final int beginBetween = clauseEnd;
		final int endBetween = splitPos + 1;
		while (true) {
			if (0x2d == tokenType) {
				parseTableRef(false);
				continue;
			}
			if (-1 == tokenType) return false;
			if (AND == tokenType) {
				appendOperand(beginBetween, endBetween);
				out.append("<=");
				return true;
			}
			nextToken();
		}
	}

	/**
	 * Turns x NOT BETWEEN a AND b into NOT( x >= a AND x <= b). The closing parenthesis goes at
	 * end of input, after a ')' that closes a group opened before the predicate, or before the
	 * next AND, OR or clause keyword such as GROUP, ORDER, LIMIT or UNION.
	 */
	private final boolean rewriteNotBetween() {
		final int beginBetween = clauseEnd;
		int notBetweenPos = notStart;
		int nonterminals = 0;

		// Removing NOT and its space (4 characters) and inserting " NOT(" (5) before it shifts the
		// operand right by 5, so both saved offsets are advanced by 5.
		out.delete(notStart, notStart + 4);
		out.insert(clauseEnd, " NOT(");

		final int operandStart = beginBetween + 5;
		notBetweenPos += 5;

		while (true) {
			if (0x2d == tokenType) {
				parseTableRef(false);
				continue;
			}
			if (-1 == tokenType) return false;
			// nonterminals counts groups opened inside the predicate, so an AND or ')' within them
			// is not taken for the BETWEEN's own.
			if (0x2 == tokenType) {
				++nonterminals;
				nextToken();
				continue;
			}
			if (0x3 == tokenType) {
				if (0 > --nonterminals) return false;
				nextToken();
				continue;
			}
			if (AND == tokenType) {
				appendOperand(operandStart, notBetweenPos);
				out.append("<=");
				nextToken();

				while (true) {
					if (0x2d == tokenType) {
						parseTableRef(false);
						continue;
					}
					if (-1 == tokenType) {
						// End of input: close the parenthesis
						out.append(')');
						return true;
					}
					if (0x2 == tokenType) {
						++nonterminals;
						nextToken();
						continue;
					}
					if (0x3 == tokenType) {
						if (0 > --nonterminals) {
							out.append(')');
							return true;
						}
						nextToken();
						continue;
					}
					if (AND == tokenType || OR == tokenType || GROUP == tokenType || CLUSTER == tokenType ||
						DISTRIBUTE == tokenType || SORT == tokenType || LIMIT == tokenType ||
						UNION == tokenType || ORDER == tokenType) {
						// Insert directly before logical operator
						out.insert(tokenStart, ')');
						return true;
					}
					nextToken();
				}
			}
			nextToken();
		}
	}

	/**
	 * Accepts an optional AS and reports whether an alias name followed; false leaves the caller
	 * to supply one.
	 */
	private final boolean parseAliasedTable() {
		acceptToken(0x0b);
		return consumeToken(0x2d);
	}

	/**
	 * Returns false only when AS was read and no name or quoted string followed; a quoted alias is
	 * given backticks using the positions saved before it was consumed.
	 */
	private final boolean parseOptionalAlias() {
		boolean consumedAlias = false;
		if (acceptToken(0x0b))
			consumedAlias = true;
		final int start = tokenStart;
		final int end = tokenEnd;
		if (acceptToken(0x2d)) {
			// Plain identifier alias
		} else if (acceptToken(0x2e) || acceptToken(0x2f)) {
			quoteIdentifier(start, end);
		} else {
			// Invalid alias case: identifier expected
			if (consumedAlias) return false;
		}
		return true;
	}

	/**
	 * Reads name, name.name or name.name.name, whose last part may be *. A false result can come
	 * after tokens were already consumed.
	 */
	private final boolean parseTableRef(boolean finalRef) {
		final int start = tokenStart;
		if (!consumeToken(0x2d))
			return false;
		final int end = tokenEnd;
		final boolean dotted = acceptToken(0x4);
		if (dotted) {
			if (!consumeToken(0x2d))
				return false;
			if (acceptToken(0x4)) {
				if (consumeToken(0x2d) || consumeToken(0x9)) {
					if (removeColumnQualifiers) deleteRange(start, end);
				} else
					return false;
			}
		}
		if (finalRef)
			parseOptionalAlias();
		return true;
	}

	/**
	 * Set when parseTableName read a dotted name, telling rewriteInsertSelect not to prefix
	 * schemaName.
	 */
	boolean qualified;

	/**
	 * markStart and markEnd span, in out, the last part of the name parseTableName read;
	 * duplicateClause copies this span.
	 */
	int markStart;

	int markEnd;

	int notStart;

	/**
	 * For db.t the mark moves to t, so a copied alias is always the unqualified table name.
	 */
	private final boolean parseTableName() {
		qualified = false;
		markStart = tokenStart;
		markEnd = tokenEnd;
		if (!consumeToken(0x2d)) return false;
		if (acceptToken(0x4)) {
			markStart = tokenStart;
			markEnd = tokenEnd;
			if (!consumeToken(0x2d)) return false;
			qualified = true;
		}
		return true;
	}

	String sql;

	char[] chars;

	int pos;

	int clauseEnd;

	/**
	 * Index in out of the last character before the >= written for BETWEEN; splitPos + 1 ends the
	 * left operand for rewriteBetween.
	 */
	int splitPos;

	/**
	 * Database prefixed to unqualified table names by the INSERT rewrite.
	 */
	String schemaName;

	/**
	 * Consumes a parenthesized group through its matching ')', returning true only when it began
	 * with SELECT. In a subselect the select list gets the same alias quoting as rewrite, FROM
	 * hands off to parseJoinList, and UNION ALL SELECT returns to select-list mode.
	 */
	private final boolean parseParenthesized() {
		if (consumeToken(0x2)) {
			int fromDepth = 0;
			final boolean selectSubSelect = consumeToken(SELECT);
			int nestingDepth = 1;
			int refCount = 0;
			int refStart = 0;
			int refEnd = 0;
			while (0 < nestingDepth) {
				if (selectSubSelect) {
					if (0 == fromDepth) {
						if (0x2d == tokenType) {
							++refCount;
							refStart = tokenStart;
							refEnd = tokenEnd;
							parseTableRef(true);
							continue;
						}
						if (0x31 == tokenType || 0x2e == tokenType || 0x2f == tokenType ||
							0x30 == tokenType) {
							++refCount;
							refStart = tokenStart;
							refEnd = tokenEnd;
							nextToken();
							continue;
						}
						// A function's arguments are counted apart, and the whole call as one reference
						if (0x5 == tokenType || AND == tokenType || 0x2 == tokenType) {
							refCount = 0;
							nextToken();
							continue;
						}
						if (0x3 == tokenType) {
							refCount = 1;
							nextToken();
							continue;
						}
						if (0x0b == tokenType) {
							nextToken();
							continue;
						}
						if (FROM == tokenType) {
							++fromDepth;
							// Exactly two references, as in count(*) "n", mean the second is an
							// alias: the ')' set refCount to 1 and the string made 2, so its
							// quotes become backticks.
							if (2 == refCount) quoteIdentifier(refStart, refEnd);
							refCount = 0;
							parseJoinList();
							continue;
						}
						if (COMMA == tokenType) {
							if (2 == refCount) quoteIdentifier(refStart, refEnd);
							refCount = 0;
							nextToken();
							continue;
						}
						if (-1 == tokenType) return false;
						nextToken();
						continue;
					}
				}
				if (0x2d == tokenType) {
					parseTableRef(0 == fromDepth);
					continue;
				}
				if (UNION == tokenType) {
					nextToken();
					// Only UNION ALL SELECT resets fromDepth; after a bare UNION the next token is
					// left to the loop.
					if (consumeToken(ALL) && consumeToken(SELECT)) fromDepth = 0;
					continue;
				}
				if (FROM == tokenType) {
					++fromDepth;
					parseJoinList();
					continue;
				}
				//
				// Rewrite BETWEEN into a >= / <= pair
				//
				if (BETWEEN == tokenType && 0 != fromDepth && !hasParameter && oldVersion) {
					// Drop BETWEEN
					int remove = out.length() - 7;
					out.setLength(remove);
					splitPos = remove - 1;
					tokenStart = remove;
					out.append(">=");
					tokenEnd = remove + 2;

					// The NOT form can stop on a ')' or '(', so depth is adjusted here before
					// advancing.
					if (notSeen) {
						if (!rewriteNotBetween()) return false;
						if (0x3 == tokenType) {
							if (0 == --nestingDepth) break;
						} else if (0x2 == tokenType)
							++nestingDepth;
						nextToken();
						continue;
					}
					if (!rewriteBetween()) return false;
					continue;
				}

				if (-1 == tokenType) return false;
				if (0x3 == tokenType) {
					if (0 == --nestingDepth) break;
				} else if (0x2 == tokenType) ++nestingDepth;
				nextToken();

			}
			// Steps past the closing ')' so the caller sees what follows the group, such as an
			// alias.
			nextToken();
			return selectSubSelect;
		} else
			return false;
	}

	/**
	 * A parenthesized subselect must be followed by an alias name, and parenthesized text without
	 * SELECT makes this return false.
	 */
	private final boolean parseFromItem() {
		if (parseTableName()) {
			if (!parseAliasedTable()) duplicateClause();
			return true;
		} else if (parseParenthesized())
			return parseAliasedTable();
		else
			return false;
	}

	private final boolean parseSource() {
		if (parseFromItem()) return true;
		return parseJoinList();
	}

	/**
	 * Requires FROM, a source, then further items separated by commas, each comma turned into
	 * JOIN: FROM a, b becomes FROM a a JOIN  b b, each unaliased table also receiving its name as
	 * alias.
	 */
	private final boolean parseJoinList() {
		if (!consumeToken(FROM)) return false;
		if (parseSource()) {
			while (COMMA == tokenType) {
				replaceCommaWithJoin();
				acceptToken(COMMA);
				if (!parseFromItem()) return false;
			}
		} else
			return false;
		return true;
	}

	boolean notSeen;

	boolean selectSeen;

	boolean hasParameter;

	int tokenType;

	int tokenStart;

	int tokenEnd;

	StringBuilder out;

	private static final int INSERT = 0x27;

	// Rewrites INSERT INTO t VALUES (...) into an INSERT ... SELECT
	private final String rewriteInsertSelect() {
		// Runs before anything in out is edited, so tokenStart values here also index chars; any
		// shape other than INSERT INTO name VALUES ( returns sql unchanged.
		nextToken();
		if (consumeToken(INTO)) {
			final int tableStart = tokenStart;
			if (parseTableName()) {
				// Spans from the table name to the start of VALUES, trailing whitespace included.
				final int tableLength = (tokenStart - tableStart);
				if (consumeToken(VALUES) && 0x2 == tokenType) {
					// The value list is everything after its '(' up to the last character.
					// Example: INSERT INTO t VALUES (1,'a') gives valuesStart 22 and length 28 -
					// 22 - 1 = 5, the text 1,'a'.
					final int valuesStart = tokenStart + 1;
					final int valuesLength = sql.length() - valuesStart - 1;

					out.replace(0, out.length(), "INSERT INTO TABLE ");
					if (!qualified) {
						out.append(schemaName);
						out.append('.');
					}
					out.append(chars, tableStart, tableLength);
					out.append(" SELECT ");
					out.append(chars, valuesStart, valuesLength);
					// COUNT(*) without GROUP BY yields exactly one row, so the SELECT emits the
					// value list once.
					out.append(" FROM (SELECT COUNT(*) FROM ");
					if (!qualified) {
						out.append(schemaName);
						out.append('.');
					}
					out.append(chars, tableStart, tableLength);
					out.append(") tempalias");
					return out.toString();
				}
			}
		}

		return sql;

	}

	public String rewrite(String sql, String currentDatabase) {
		if (!enabled) return sql;

		sql = sql.trim();
		schemaName = currentDatabase;
		reset();

		this.sql = sql;
		final int fromLeng = sql.length();
		// Capacity is the length plus a quarter (length >> 2): 100 characters give 125, and a
		// previous buffer at least that large is reused.
		final int estimatedLeng = fromLeng + (fromLeng >> 2);
		// Check if we can reuse the existing buffer
		if (null != out && out.capacity() >= estimatedLeng) out.setLength(0);
		else
			out = new StringBuilder(estimatedLeng);

		if (0 == StringUtil.charMode(sql))
			chars = StringUtil.toCharArray(sql);
		else
			chars = sql.toCharArray();
		nextToken();

		// The INSERT rewrite drops the last character as the value list's closing parenthesis, so
		// it needs the statement to end in ')'.
		if (INSERT == tokenType && ')' == chars[this.sql.length() - 1])
			return rewriteInsertSelect();

		if (SELECT == tokenType) {
			// selectLevel turns true at the first FROM and stays true; before that, tokens are
			// treated as the select list.
			boolean selectLevel = false;
			nextToken();
			int refCount = 0;
			int refStart = 0;
			int refEnd = 0;

			loop:
			while (true) {

				if (-1 == tokenType) break loop;

				if (selectSeen && !selectLevel) {
					if (0x2d == tokenType) {
						++refCount;
						refStart = tokenStart;
						refEnd = tokenEnd;
						parseTableRef(true);
						continue;
					}
					if (0x2e == tokenType || 0x2f == tokenType) {
						++refCount;
						refStart = tokenStart;
						refEnd = tokenEnd;
						nextToken();
						continue;
					}
					if (0x31 == tokenType || 0x30 == tokenType) {
						refCount = 1;
						refStart = tokenStart;
						refEnd = tokenEnd;
						nextToken();
						continue;
					}
					// A function's arguments are counted apart, and the whole call as one reference
					if (0x5 == tokenType || AND == tokenType || 0x2 == tokenType) {
						refCount = 0;
						nextToken();
						continue;
					}
					if (0x3 == tokenType) {
						refCount = 1;
						nextToken();
						continue;
					}
					if (0x0b == tokenType) {
						nextToken();
						continue;
					}
					if (FROM == tokenType) {
						selectLevel = true;
						// Quotes a finished item's alias as parseParenthesized does, but here a
						// number or brace escape sets refCount to 1 instead of adding one.
						if (2 == refCount) quoteIdentifier(refStart, refEnd);
						refCount = 0;

						parseJoinList();
						continue;
					}
					if (COMMA == tokenType) {
						if (2 == refCount) quoteIdentifier(refStart, refEnd);
						refCount = 0;
						nextToken();
						continue;
					}
					nextToken();
					continue;
				}

				if (0x2d == tokenType) {
					parseTableRef(false);
					continue;
				}

				if (FROM == tokenType) {
					selectLevel = true;
					parseJoinList();
					continue;
				}
				if (JOIN == tokenType) {
					acceptToken(JOIN);
					parseFromItem();
					continue;
				}

				// Rewritten only after FROM, without a '?' in the current term, and for servers
				// below level 9.
				if (BETWEEN == tokenType && selectLevel && !hasParameter && oldVersion) {
					// Drop BETWEEN
					out.setLength(out.length() - 7);
					tokenStart = out.length();
					splitPos = tokenStart - 1;
					out.append(">=");
					tokenEnd = tokenStart + 2;

					if (notSeen) {
						// A false result from either rewrite does not end the walk; the loop goes
						// on from the current token until end of input.
						if (!rewriteNotBetween()) out.toString();
						continue;
					}
					if (!rewriteBetween()) out.toString();
					continue;
				}
				nextToken();

			}

			return out.toString();

		}
		return sql;
	}
}
