/*
 * Adapts a row source (BaseImplResultSet) to java.sql.ResultSet as a forward-only, read-only
 * cursor. next moves both this object's row counter and the row source, and remembers when the
 * source runs out. Every typed getter goes through value, which checks in turn that the set is
 * open, that a row is current and that the column is in range. It then fetches the BaseValue and
 * records its null state for wasNull, and BaseValue does the type conversion with the shared
 * Messages for its errors. Label getters resolve the label with findColumn and call the index
 * form, and the stream getters wrap getBytes or getString. Scrolling, updates, calendar forms,
 * LOBs and other unsupported features throw Messages.notSupported.
 */
package com.ibm.optim.jdbc.hivebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The JDBC result set, forward only and read only, over the rows of a result (BaseImplResultSet).
 */
public class BaseResultSet implements ResultSet {

	/**
	 * Handed back by getStatement and not used for anything else here; closing this result set
	 * does not close it.
	 */
	private final Statement statement;

	/**
	 * The source of rows and metadata; this class never holds row data itself, and asks it for the
	 * column count on every value read.
	 */
	private final BaseImplResultSet impl;

	/**
	 * Builds every SQLException raised here, and is also passed to BaseValue conversions so their
	 * errors come from the same place.
	 */
	private final Messages messages;

	/**
	 * How many rows next has moved onto; 0 means next has not yet returned true, and value then
	 * refuses to read.
	 */
	private int row;

	/**
	 * closed is set once by close and never cleared; afterLast becomes true the first time the row
	 * source reports no more rows; wasNull holds the null state of the last value read through
	 * value.
	 */
	private boolean closed, afterLast, wasNull;

	/**
	 * Package-private: the set is created inside the driver around an existing row source, and
	 * messages must be non-null because every check uses it.
	 */
	BaseResultSet(Statement statement, BaseImplResultSet impl, Messages messages) {
		this.statement = statement;
		this.impl = impl;
		this.messages = messages;
	}

	/**
	 * Most public methods call this first, so a closed set fails with 6003 naming the "result
	 * set"; getType, getConcurrency, isClosed and the warning methods skip it and still answer
	 * after close.
	 */
	private void checkOpen() throws SQLException {
		if (closed) throw messages.createException(6003, new String[] {"result set"});
	}

	/**
	 * Shared path of all typed getters; the order of checks decides which error a caller sees, so
	 * a closed set reports 6003 even if it is also before the first row.
	 */
	private BaseValue value(int column) throws SQLException {
		checkOpen();
		// Example: on a fresh set row is 0, so getString(1) before any next throws 6011; after
		// next has returned false, afterLast makes the same call throw 6011 as well.
		if (0 == row || afterLast) throw messages.createException(6011);
		// Checked here because the row source indexes its array with column - 1, so column 0 would
		// reach index -1; for example with three columns getInt(4) throws 6004 with the text "4".
		if (column < 1 || column > impl.getMetaData().getColumnCount()) throw messages.createException(6004, new String[] {Integer.toString(column)});
		// The row source reads from its own row index, which stays in step with this object
		// because next here calls impl.next exactly once per call until the end is reached.
		BaseValue value = impl.getValue(column);
		// Set before conversion, so wasNull reflects this column even if the later conversion
		// throws; a failed check above leaves the previous wasNull in place.
		wasNull = value.isNull();
		return value;
	}

	@Override
	public boolean next() throws SQLException {
		// A closed set throws rather than returning false.
		checkOpen();
		// Once afterLast is set, impl.next is not called again, so the row source's index is not
		// pushed further past its end by repeated calls; an empty source sets afterLast on the
		// first call.
		if (afterLast || !impl.next()) {
			afterLast = true;
			return false;
		}
		// Counts only rows actually reached; its value matters to value only as zero or not zero.
		row++;
		return true;
	}

	@Override
	public void close() throws SQLException {
		// Repeated close calls do nothing, so impl.close runs at most once.
		if (closed) return;
		// Set before impl.close, so the set counts as closed even if impl.close throws.
		closed = true;
		impl.close();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Reports the null state of the last column read through value; before any getter it is false.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		checkOpen();
		return wasNull;
	}

	/**
	 * Scans columns 1 to the column count and compares labels ignoring case, so with duplicate
	 * labels the leftmost column wins; for example "NAME" matches a column labelled "name". Going
	 * through getMetaData means a closed set throws 6003 before the search starts.
	 */
	@Override
	public int findColumn(String label) throws SQLException {
		ResultSetMetaData columns = getMetaData();
		for (int i = 1; i <= columns.getColumnCount(); i++)
			if (columns.getColumnLabel(i).equalsIgnoreCase(label)) return i;
		// An unknown label raises 6004 with the label itself as the argument, the same code value
		// uses for an index out of range.
		throw messages.createException(6004, new String[] {label});
	}

	/**
	 * Usable before the first next, since only the open check applies; the ResultInfo of the row
	 * source is returned as it is, not copied.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return impl.getMetaData();
	}

	@Override
	public Statement getStatement() throws SQLException {
		checkOpen();
		return statement;
	}

	/**
	 * Unlike the other getters, getText receives no Messages, so any text form of the value comes
	 * straight from BaseValue.
	 */
	@Override
	public String getString(int column) throws SQLException {
		return value(column).getText();
	}

	@Override
	public boolean getBoolean(int column) throws SQLException {
		// The numeric and boolean getters below differ only in the BaseValue conversion they call;
		// what each returns for a null value is decided there, and wasNull is already set.
		return value(column).getBoolean(messages);
	}

	@Override
	public byte getByte(int column) throws SQLException {
		return value(column).getByte(messages);
	}

	@Override
	public short getShort(int column) throws SQLException {
		return value(column).getShort(messages);
	}

	@Override
	public int getInt(int column) throws SQLException {
		return value(column).getInt(messages);
	}

	@Override
	public long getLong(int column) throws SQLException {
		return value(column).getLong(messages);
	}

	@Override
	public float getFloat(int column) throws SQLException {
		return value(column).getFloat(messages);
	}

	@Override
	public double getDouble(int column) throws SQLException {
		return value(column).getDouble(messages);
	}

	@Override
	public BigDecimal getBigDecimal(int column) throws SQLException {
		return value(column).getBigDecimal(messages);
	}

	@Override
	public byte[] getBytes(int column) throws SQLException {
		return value(column).getBytes(messages);
	}

	@Override
	public Date getDate(int column) throws SQLException {
		return value(column).getDate(messages);
	}

	/**
	 * Time values cannot be read even though getDate and getTimestamp are supported.
	 */
	public Time getTime(int column) throws SQLException { throw Messages.notSupported(); }

	@Override
	public Timestamp getTimestamp(int column) throws SQLException {
		return value(column).getTimestamp(messages);
	}

	/**
	 * The Java type of the returned object is chosen by BaseValue.getObject for the column's
	 * value.
	 */
	@Override
	public Object getObject(int column) throws SQLException {
		return value(column).getObject(messages);
	}

	/**
	 * Reads the whole value into memory first, so wasNull is set exactly as by getBytes; a null
	 * byte array gives a null stream rather than an empty one.
	 */
	@Override
	public InputStream getBinaryStream(int column) throws SQLException {
		byte[] bytes = getBytes(column);
		return null == bytes ? null : new ByteArrayInputStream(bytes);
	}

	/**
	 * Encodes the text as US-ASCII, so characters outside that set are replaced by the charset's
	 * replacement byte, for example "é" becomes "?"; a null string gives a null stream.
	 */
	@Override
	public InputStream getAsciiStream(int column) throws SQLException {
		String s = getString(column);
		return null == s ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Wraps the whole string, already in memory, in a reader; a null string gives a null reader.
	 */
	@Override
	public Reader getCharacterStream(int column) throws SQLException {
		String s = getString(column);
		return null == s ? null : new StringReader(s);
	}

	/**
	 * Each label overload resolves the label first, so an unknown label fails with 6004 before any
	 * row check; for example getString("x") before next with no column x throws 6004, not 6011.
	 */
	@Override
	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	@Override
	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	@Override
	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}

	@Override
	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}

	@Override
	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	@Override
	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	@Override
	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}

	@Override
	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	@Override
	public BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}

	@Override
	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}

	@Override
	public Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}

	public Time getTime(String label) throws SQLException { throw Messages.notSupported(); }

	@Override
	public Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	@Override
	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	@Override
	public InputStream getBinaryStream(String label) throws SQLException {
		// The stream label forms also pass through findColumn and then the index form, so they
		// keep the same null and error behaviour as the index form.
		return getBinaryStream(findColumn(label));
	}

	@Override
	public InputStream getAsciiStream(String label) throws SQLException {
		return getAsciiStream(findColumn(label));
	}

	@Override
	public Reader getCharacterStream(String label) throws SQLException {
		return getCharacterStream(findColumn(label));
	}

	/**
	 * The row counter kept here is not exposed; position queries are not supported.
	 */
	public int getRow() throws SQLException { throw Messages.notSupported(); }

	public boolean isBeforeFirst() throws SQLException { throw Messages.notSupported(); }

	public boolean isAfterLast() throws SQLException { throw Messages.notSupported(); }

	public boolean isFirst() throws SQLException { throw Messages.notSupported(); }

	/**
	 * Fixed answers that hold even after close, since these two skip the open check.
	 */
	public int getType() { return ResultSet.TYPE_FORWARD_ONLY; }

	public int getConcurrency() { return ResultSet.CONCUR_READ_ONLY; }

	/**
	 * Fetch tuning and holdability are not supported; the number of rows read per round trip is
	 * left to the row source.
	 */
	public int getHoldability() throws SQLException { throw Messages.notSupported(); }

	public int getFetchDirection() throws SQLException { throw Messages.notSupported(); }

	public int getFetchSize() throws SQLException { throw Messages.notSupported(); }

	public void setFetchSize(int rows) throws SQLException { throw Messages.notSupported(); }

	/**
	 * No warnings are ever collected, so this always returns null and clearWarnings has nothing to
	 * clear.
	 */
	public SQLWarning getWarnings() throws SQLException { return null; }

	public void clearWarnings() throws SQLException {  }

	/**
	 * Neither unwrapping nor the wrapper test is supported, so callers cannot reach the row source
	 * through this set.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { throw Messages.notSupported(); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw Messages.notSupported(); }

	/**
	 * Scrolling moves are not supported; next is the only way to change the current row.
	 */
	public boolean absolute(int p1) throws SQLException { throw Messages.notSupported(); }
	public void afterLast() throws SQLException { throw Messages.notSupported(); }
	public void beforeFirst() throws SQLException { throw Messages.notSupported(); }
	public void cancelRowUpdates() throws SQLException { throw Messages.notSupported(); }
	public void deleteRow() throws SQLException { throw Messages.notSupported(); }
	public boolean first() throws SQLException { throw Messages.notSupported(); }
	public java.sql.Array getArray(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Array getArray(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Only the scale-free getBigDecimal is supported; these older forms with a scale throw.
	 */
	public java.math.BigDecimal getBigDecimal(String p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public java.math.BigDecimal getBigDecimal(int p1, int p2) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Blob and Clob access is not supported; binary and character data must be read through
	 * getBytes, getString or the stream getters.
	 */
	public java.sql.Blob getBlob(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Blob getBlob(int p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Clob getClob(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Clob getClob(int p1) throws SQLException { throw Messages.notSupported(); }
	public String getCursorName() throws SQLException { throw Messages.notSupported(); }
	/**
	 * Calendar-aware date, time and timestamp getters are not supported; callers must use the
	 * forms without a Calendar.
	 */
	public java.sql.Date getDate(String p1, java.util.Calendar p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Date getDate(int p1, java.util.Calendar p2) throws SQLException { throw Messages.notSupported(); }
	/**
	 * National-character forms are not supported; getString and getCharacterStream cover text
	 * columns.
	 */
	public java.io.Reader getNCharacterStream(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.io.Reader getNCharacterStream(int p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.NClob getNClob(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.NClob getNClob(int p1) throws SQLException { throw Messages.notSupported(); }
	public String getNString(String p1) throws SQLException { throw Messages.notSupported(); }
	public String getNString(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Typed and map-based getObject forms are not supported; only the plain getObject, whose type
	 * comes from BaseValue, works.
	 */
	public Object getObject(String p1, Class p2) throws SQLException { throw Messages.notSupported(); }
	public Object getObject(String p1, java.util.Map p2) throws SQLException { throw Messages.notSupported(); }
	public Object getObject(int p1, Class p2) throws SQLException { throw Messages.notSupported(); }
	public Object getObject(int p1, java.util.Map p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Ref getRef(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Ref getRef(int p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.RowId getRowId(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.RowId getRowId(int p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.SQLXML getSQLXML(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.SQLXML getSQLXML(int p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Time getTime(String p1, java.util.Calendar p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Time getTime(int p1, java.util.Calendar p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Timestamp getTimestamp(String p1, java.util.Calendar p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Timestamp getTimestamp(int p1, java.util.Calendar p2) throws SQLException { throw Messages.notSupported(); }
	public java.net.URL getURL(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.net.URL getURL(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * The deprecated Unicode stream getters are not supported; getCharacterStream is the text
	 * stream available.
	 */
	public java.io.InputStream getUnicodeStream(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.io.InputStream getUnicodeStream(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Inserting and refreshing rows are not supported, in line with CONCUR_READ_ONLY.
	 */
	public void insertRow() throws SQLException { throw Messages.notSupported(); }
	public boolean isLast() throws SQLException { throw Messages.notSupported(); }
	public boolean last() throws SQLException { throw Messages.notSupported(); }
	public void moveToCurrentRow() throws SQLException { throw Messages.notSupported(); }
	public void moveToInsertRow() throws SQLException { throw Messages.notSupported(); }
	/**
	 * previous is not supported because the cursor is TYPE_FORWARD_ONLY.
	 */
	public boolean previous() throws SQLException { throw Messages.notSupported(); }
	public void refreshRow() throws SQLException { throw Messages.notSupported(); }
	public boolean relative(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Row change queries are not supported, since no row can be changed through this set.
	 */
	public boolean rowDeleted() throws SQLException { throw Messages.notSupported(); }
	public boolean rowInserted() throws SQLException { throw Messages.notSupported(); }
	public boolean rowUpdated() throws SQLException { throw Messages.notSupported(); }
	/**
	 * The fetch direction cannot be set; rows are always read forward.
	 */
	public void setFetchDirection(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Every update method from here to the end throws notSupported, matching the read-only
	 * concurrency reported by getConcurrency.
	 */
	public void updateArray(String p1, java.sql.Array p2) throws SQLException { throw Messages.notSupported(); }
	public void updateArray(int p1, java.sql.Array p2) throws SQLException { throw Messages.notSupported(); }
	public void updateAsciiStream(String p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateAsciiStream(String p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateAsciiStream(String p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void updateAsciiStream(int p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateAsciiStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateAsciiStream(int p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBigDecimal(String p1, java.math.BigDecimal p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBigDecimal(int p1, java.math.BigDecimal p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBinaryStream(String p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateBinaryStream(String p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateBinaryStream(String p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBinaryStream(int p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateBinaryStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateBinaryStream(int p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBlob(String p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateBlob(String p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBlob(String p1, java.sql.Blob p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBlob(int p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateBlob(int p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBlob(int p1, java.sql.Blob p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBoolean(String p1, boolean p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBoolean(int p1, boolean p2) throws SQLException { throw Messages.notSupported(); }
	public void updateByte(String p1, byte p2) throws SQLException { throw Messages.notSupported(); }
	public void updateByte(int p1, byte p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBytes(String p1, byte[] p2) throws SQLException { throw Messages.notSupported(); }
	public void updateBytes(int p1, byte[] p2) throws SQLException { throw Messages.notSupported(); }
	public void updateCharacterStream(String p1, java.io.Reader p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateCharacterStream(String p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateCharacterStream(String p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateCharacterStream(int p1, java.io.Reader p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateClob(String p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateClob(String p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateClob(String p1, java.sql.Clob p2) throws SQLException { throw Messages.notSupported(); }
	public void updateClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateClob(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateClob(int p1, java.sql.Clob p2) throws SQLException { throw Messages.notSupported(); }
	public void updateDate(String p1, java.sql.Date p2) throws SQLException { throw Messages.notSupported(); }
	public void updateDate(int p1, java.sql.Date p2) throws SQLException { throw Messages.notSupported(); }
	public void updateDouble(String p1, double p2) throws SQLException { throw Messages.notSupported(); }
	public void updateDouble(int p1, double p2) throws SQLException { throw Messages.notSupported(); }
	public void updateFloat(String p1, float p2) throws SQLException { throw Messages.notSupported(); }
	public void updateFloat(int p1, float p2) throws SQLException { throw Messages.notSupported(); }
	public void updateInt(String p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public void updateInt(int p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public void updateLong(String p1, long p2) throws SQLException { throw Messages.notSupported(); }
	public void updateLong(int p1, long p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNCharacterStream(String p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateNCharacterStream(String p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateNCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNClob(String p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateNClob(String p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNClob(String p1, java.sql.NClob p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void updateNClob(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNClob(int p1, java.sql.NClob p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNString(String p1, String p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNString(int p1, String p2) throws SQLException { throw Messages.notSupported(); }
	public void updateNull(String p1) throws SQLException { throw Messages.notSupported(); }
	public void updateNull(int p1) throws SQLException { throw Messages.notSupported(); }
	public void updateObject(String p1, Object p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateObject(String p1, Object p2) throws SQLException { throw Messages.notSupported(); }
	public void updateObject(int p1, Object p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void updateObject(int p1, Object p2) throws SQLException { throw Messages.notSupported(); }
	public void updateRef(String p1, java.sql.Ref p2) throws SQLException { throw Messages.notSupported(); }
	public void updateRef(int p1, java.sql.Ref p2) throws SQLException { throw Messages.notSupported(); }
	/**
	 * updateRow, like the column updates around it, is not supported, since a row cannot be
	 * written back through this set.
	 */
	public void updateRow() throws SQLException { throw Messages.notSupported(); }
	public void updateRowId(String p1, java.sql.RowId p2) throws SQLException { throw Messages.notSupported(); }
	public void updateRowId(int p1, java.sql.RowId p2) throws SQLException { throw Messages.notSupported(); }
	public void updateSQLXML(String p1, java.sql.SQLXML p2) throws SQLException { throw Messages.notSupported(); }
	public void updateSQLXML(int p1, java.sql.SQLXML p2) throws SQLException { throw Messages.notSupported(); }
	public void updateShort(String p1, short p2) throws SQLException { throw Messages.notSupported(); }
	public void updateShort(int p1, short p2) throws SQLException { throw Messages.notSupported(); }
	public void updateString(String p1, String p2) throws SQLException { throw Messages.notSupported(); }
	public void updateString(int p1, String p2) throws SQLException { throw Messages.notSupported(); }
	public void updateTime(String p1, java.sql.Time p2) throws SQLException { throw Messages.notSupported(); }
	public void updateTime(int p1, java.sql.Time p2) throws SQLException { throw Messages.notSupported(); }
	public void updateTimestamp(String p1, java.sql.Timestamp p2) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Last of the update methods; none of them checks the open state, so they throw notSupported
	 * whether or not the set has been closed.
	 */
	public void updateTimestamp(int p1, java.sql.Timestamp p2) throws SQLException { throw Messages.notSupported(); }
}
