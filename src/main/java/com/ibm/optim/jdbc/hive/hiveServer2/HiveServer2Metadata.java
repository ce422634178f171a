package com.ibm.optim.jdbc.hive.hiveServer2;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;
import com.ibm.optim.jdbc.hivebase.ConversionOptions;

import java.sql.SQLException;

/**
 * A HiveServer2 value that comes as a string (type code 160: string, varchar, char, decimal, date
 * and null), and the reader of the text columns of describe and show. A row's value is a
 * TColumnValue: a union whose member is a struct holding the value, or nothing for null. The
 * last column of a row also reads the end of the row.
 */
public class HiveServer2Metadata extends BytesValue {

	private String text;

	public HiveServer2Metadata(HiveStatement2 statement, ColumnType column) {
		this(statement, 160, column);
	}

	public HiveServer2Metadata(HiveImplConnection connection, BaseImplResultSet resultSet) {
		this(connection, 160);
	}

	protected HiveServer2Metadata(HiveStatement2 statement, int type, ColumnType column) {
		super(statement, type, null == column ? 0 : column.sqlType);
	}

	protected HiveServer2Metadata(HiveImplConnection connection, int type) {
		super(connection, type, 0);
	}

	protected final SQLException badReply(PacketReader in) {
		return in.wire.errorFactory.createException(7001);
	}

	@Override
	public int readValue(int offset, boolean lastColumn) throws SQLException {
		PacketReader in = decoder.response;
		if (12 != in.readByte()) throw badReply(in);
		in.readShort();
		byte tag = in.readByte();
		isNull = 0 == tag;
		if (!isNull) {
			in.readShort();
			text = readText(in, tag);
			if (0 != in.readByte()) throw badReply(in);
		}
		if (0 != in.readByte() || (lastColumn && 0 != in.readByte())) throw badReply(in);
		return offset;
	}

	/**
	 * Reads the value of the field whose Thrift type is tag, as text.
	 */
	protected String readText(PacketReader in, byte tag) throws SQLException {
		if (11 != tag) throw badReply(in);
		return in.readPrefixedString();
	}

	@Override
	public String getString(int maxLength, ConversionOptions options) {
		if (isNull) return null;
		return text.length() <= maxLength ? text : text.substring(0, maxLength);
	}
}
