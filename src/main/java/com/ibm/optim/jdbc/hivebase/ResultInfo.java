package com.ibm.optim.jdbc.hivebase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result; it is the result's ResultSetMetaData.
 */
public class ResultInfo implements ResultSetMetaData {

	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	public void addColumn(ColumnInfo column) {
		columns.add(column);
	}

	/** Column i, from 1. */
	public ColumnInfo getColumn(int i) {
		return columns.get(i - 1);
	}

	public ColumnInfo[] toArray() {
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

	@Override
	public int getScale(int column) {
		return getColumn(column).scale;
	}

	@Override
	public int getColumnDisplaySize(int column) {
		return getColumn(column).length;
	}

	@Override
	public int isNullable(int column) {
		return getColumn(column).nullable;
	}

	@Override
	public boolean isSigned(int column) {
		return getColumn(column).signed;
	}

	@Override
	public boolean isCaseSensitive(int column) {
		return getColumn(column).caseSensitive;
	}

	@Override
	public String getColumnClassName(int column) {
		switch (getColumnType(column)) {
			case Types.BOOLEAN: return "java.lang.Boolean";
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER: return "java.lang.Integer";
			case Types.BIGINT: return "java.lang.Long";
			case Types.REAL: return "java.lang.Float";
			case Types.DOUBLE: return "java.lang.Double";
			case Types.DECIMAL: return "java.math.BigDecimal";
			case Types.DATE: return "java.sql.Date";
			case Types.TIMESTAMP: return "java.sql.Timestamp";
			case Types.VARBINARY: return "[B";
			default: return "java.lang.String";
		}
	}

	@Override
	public boolean isAutoIncrement(int column) {
		return false;
	}

	@Override
	public boolean isSearchable(int column) {
		return true;
	}

	@Override
	public boolean isCurrency(int column) {
		return false;
	}

	@Override
	public boolean isReadOnly(int column) {
		return true;
	}

	@Override
	public boolean isWritable(int column) {
		return false;
	}

	@Override
	public boolean isDefinitelyWritable(int column) {
		return false;
	}

	@Override
	public String getSchemaName(int column) {
		return "";
	}

	@Override
	public String getTableName(int column) {
		return "";
	}

	@Override
	public String getCatalogName(int column) {
		return "";
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw Messages.notSupported();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
