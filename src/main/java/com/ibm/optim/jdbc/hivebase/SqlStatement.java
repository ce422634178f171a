package com.ibm.optim.jdbc.hivebase;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement's SQL split at its parameter markers: parse fills it, setParameter puts a value's
 * text in place of a marker and getSql gives the text back.
 */
public abstract class SqlStatement {

	/** The text around the markers: one part more than there are markers. */
	protected final List<String> parts = new ArrayList<String>();

	protected String[] parameters;

	protected String firstKeyword = "";

	public abstract void parse(String sql);

	public String getFirstKeyword() {
		return firstKeyword;
	}

	public int getParameterCount() {
		return parts.size() - 1;
	}

	/** Sets the text of marker index (from 0). */
	public void setParameter(int index, String text) {
		parameters[index] = text;
	}

	/** The SQL with each marker that has a text replaced by it. */
	public String getSql() {
		StringBuilder sql = new StringBuilder(parts.get(0));
		for (int i = 1; i < parts.size(); i++)
			sql.append(null == parameters[i - 1] ? "?" : parameters[i - 1]).append(parts.get(i));
		return sql.toString();
	}
}
