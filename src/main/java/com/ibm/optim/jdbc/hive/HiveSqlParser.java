package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hivebase.SqlStatement;

/**
 * Parses Hive SQL: its parameter markers are the question marks outside quoted text ('...',
 * "..." and `...`, where a backslash escapes the next character) and comments (-- to the end of the line, and block comments);
 * its first keyword is the first word outside comments and parentheses.
 */
public class HiveSqlParser extends SqlStatement {

	public HiveSqlParser(HiveImplConnection connection) {
	}

	@Override
	public void parse(String sql) {
		parts.clear();
		firstKeyword = "";
		int n = sql.length(), start = 0;
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if ('\'' == c || '"' == c || '`' == c) {
				for (i++; i < n && sql.charAt(i) != c; i++)
					if ('\\' == sql.charAt(i)) i++;
			} else if ('-' == c && sql.startsWith("--", i)) {
				i = sql.indexOf('\n', i);
				if (i < 0) i = n;
			} else if ('/' == c && sql.startsWith("/*", i)) {
				i = sql.indexOf("*/", i + 2);
				i = i < 0 ? n : i + 1;
			} else if ('?' == c) {
				parts.add(sql.substring(start, i));
				start = i + 1;
			} else if (Character.isLetter(c) && firstKeyword.isEmpty()) {
				int end = i;
				while (end < n && Character.isLetter(sql.charAt(end))) end++;
				firstKeyword = sql.substring(i, end);
				i = end - 1;
			}
		}
		parts.add(sql.substring(start));
		parameters = new String[parts.size() - 1];
	}
}
