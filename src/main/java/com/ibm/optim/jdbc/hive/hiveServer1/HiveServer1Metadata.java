package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.network.TypeSignatures;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;
import com.ibm.optim.jdbc.hivebase.ConversionOptions;
import com.ibm.optim.jdbc.hivebase.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A HiveServer1 string value (type code 158), and the reader of the text columns of describe
 * and show. Its text is read through the protocol's result stream, so it may be longer than the
 * reader's buffer: a column that is not the last ends at a tab (getClobStream), the last one
 * takes the rest of the row (getStream).
 */
public class HiveServer1Metadata extends BytesValue {

	public HiveServer1Metadata(HiveStatement2 statement, ColumnType column) {
		this(statement, 158, column);
	}

	public HiveServer1Metadata(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 158, 0);
	}

	protected HiveServer1Metadata(HiveStatement2 statement, int type, ColumnType column) {
		super(statement, type, null == column ? 0 : column.sqlType);
	}

	protected HiveServer1Metadata(HiveImplConnection connection, int type) {
		super(connection, type, 0);
	}

	@Override
	public int readValue(int remaining, boolean lastColumn) throws SQLException {
		InputStream in = lastColumn ? decoder.getStream(remaining) : decoder.getClobStream(remaining);
		int n = 0;
		try {
			for (int k; (k = in.read(data, n, data.length - n)) > 0; ) {
				n += k;
				if (n == data.length) data = Arrays.copyOf(data, 2 * n);
			}
		} catch (IOException e) {
			// the stream's read failure, as the protocol raised it
			throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e);
		}
		length = n;
		isNull = matchesBytes(TypeSignatures.NULL_MARKER);
		return lastColumn ? 0 : remaining - (decoder.getBytesRead() + 1);
	}

	@Override
	public byte[] getBytes(Messages messages) {
		return isNull ? null : Arrays.copyOf(data, length);
	}

	@Override
	public String getString(int maxLength, ConversionOptions options) {
		if (isNull) return null;
		String s = new String(data, 0, length, context.charset);
		return s.length() <= maxLength ? s : s.substring(0, maxLength);
	}
}
