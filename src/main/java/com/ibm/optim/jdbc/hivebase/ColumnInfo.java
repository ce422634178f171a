package com.ibm.optim.jdbc.hivebase;

import java.sql.Types;

/**
 * The description of a result column.
 */
public class ColumnInfo {

	public String name, label, typeName;

	public int sqlType, length, precision, scale;

	/** A ResultSetMetaData.columnNullable... value. */
	public int nullable;

	public boolean caseSensitive, signed = true;

	public ColumnInfo() {
	}

	public ColumnInfo(String name, int sqlType, String typeName) {
		this.name = label = name;
		this.typeName = typeName;
		nullable = 1;
		caseSensitive = Types.VARCHAR == sqlType;
		initTypeInfo(sqlType);
	}

	/**
	 * Sets the SQL type, and the precision and display length that the type gives where they are
	 * not set.
	 */
	protected void initTypeInfo(int type) {
		sqlType = type;
		if (0 == precision) {
			switch (type) {
				case Types.BOOLEAN: precision = 1; break;
				case Types.TINYINT: precision = 3; break;
				case Types.SMALLINT: precision = 5; break;
				case Types.INTEGER: precision = 10; break;
				case Types.BIGINT: precision = 19; break;
				case Types.REAL: precision = 7; break;
				case Types.DOUBLE: precision = 15; break;
				case Types.DATE: precision = 10; break;
				case Types.TIMESTAMP: precision = 29; break;
				case Types.VARCHAR:
				case Types.LONGVARCHAR: precision = Integer.MAX_VALUE; break;
				default: break;
			}
		}
		if (0 == length) length = precision;
	}
}
