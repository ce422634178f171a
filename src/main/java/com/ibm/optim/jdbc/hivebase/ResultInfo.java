/*
 * Holds a result's ColumnInfo objects in the order addColumn is called and answers
 * ResultSetMetaData questions by 1-based column number. Each supported getter reads one field of
 * that column, and the other methods throw the exception from Messages.notSupported.
 */
package com.ibm.optim.jdbc.hivebase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result; it is the result's ResultSetMetaData.
 */
public class ResultInfo implements ResultSetMetaData {

	/**
	 * Index 0 is column 1; adding the same column twice makes two columns.
	 */
	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	public void addColumn(ColumnInfo column) {
		columns.add(column);
	}

	/** Column i, from 1. */
	public ColumnInfo getColumn(int i) {
		// Column 1 maps to index 0, so a number below 1 or above getColumnCount makes List.get
		// throw IndexOutOfBoundsException, not an SQLException.
		return columns.get(i - 1);
	}

	public ColumnInfo[] toArray() {
		// A new array on each call, so a later addColumn does not change an array already
		// returned.
		return columns.toArray(new ColumnInfo[0]);
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return getColumn(column).name;
	}

	@Override
	public String getColumnLabel(int column) {
		return getColumn(column).label;
	}

	@Override
	public int getColumnType(int column) {
		return getColumn(column).sqlType;
	}

	@Override
	public String getColumnTypeName(int column) {
		return getColumn(column).typeName;
	}

	@Override
	public int getPrecision(int column) {
		return getColumn(column).precision;
	}

	public int getScale(int column) throws SQLException { throw Messages.notSupported(); }

	public int getColumnDisplaySize(int column) throws SQLException { throw Messages.notSupported(); }

	@Override
	public int isNullable(int column) {
		return getColumn(column).nullable;
	}

	@Override
	public boolean isSigned(int column) {
		// signed starts as true in ColumnInfo, so a column reports signed unless that field is
		// cleared.
		return getColumn(column).signed;
	}

	@Override
	public boolean isCaseSensitive(int column) {
		// The three-argument ColumnInfo constructor sets this to true for VARCHAR columns and
		// false for the others.
		return getColumn(column).caseSensitive;
	}

	public String getColumnClassName(int column) throws SQLException { throw Messages.notSupported(); }

	public boolean isAutoIncrement(int column) throws SQLException { throw Messages.notSupported(); }

	public boolean isSearchable(int column) throws SQLException { throw Messages.notSupported(); }

	public boolean isCurrency(int column) throws SQLException { throw Messages.notSupported(); }

	public boolean isReadOnly(int column) throws SQLException { throw Messages.notSupported(); }

	public boolean isWritable(int column) throws SQLException { throw Messages.notSupported(); }

	public boolean isDefinitelyWritable(int column) throws SQLException { throw Messages.notSupported(); }

	public String getSchemaName(int column) throws SQLException { throw Messages.notSupported(); }

	public String getTableName(int column) throws SQLException { throw Messages.notSupported(); }

	public String getCatalogName(int column) throws SQLException { throw Messages.notSupported(); }

	/**
	 * unwrap and isWrapperFor throw too, so callers cannot reach other interfaces through them.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { throw Messages.notSupported(); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw Messages.notSupported(); }
}
