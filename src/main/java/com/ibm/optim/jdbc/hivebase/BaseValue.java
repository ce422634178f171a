/*
 * Converts one value to the Java types that JDBC getters return, working either from the Java
 * object it holds or, when no matching object is held, from the text that getString gives. The
 * numeric and boolean getters all go through number(), which produces a BigDecimal and reads true
 * and false as 1 and 0. The date getters parse the text with Timestamp.valueOf, and byte
 * conversions use the context's charset, or UTF-8 when there is no context. For a null value,
 * every getter returns 0, false or null without converting anything.
 */
package com.ibm.optim.jdbc.hivebase;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A value with its conversions to Java types. The value classes of a result read theirs from the
 * server and give it as text (getString); a value that the driver holds itself, such as a parameter
 * or a cell of a result the driver builds, keeps the Java object.
 */
public class BaseValue {

	/** The type code of a value whose object is a string. */
	public static final int TEXT = 10;

	/**
	 * Set to TEXT by the object constructor when the object is a String, and to 0 for any other
	 * object.
	 */
	public int typeCode;

	/** The java.sql.Types of the value, which getObject returns it as. */
	public int sqlType;

	public boolean isNull;

	/**
	 * Null for values built from an object; charset() then falls back to UTF-8.
	 */
	protected ConversionOptions context;

	private Object object;

	public BaseValue(ConversionOptions context, int typeCode) {
		this.context = context;
		this.typeCode = typeCode;
	}

	public BaseValue(Object object) {
		this.object = object;
		// The null flag follows the object. sqlType stays 0 here, and getObject returns the object
		// without looking at it.
		isNull = null == object;
		typeCode = object instanceof String ? TEXT : 0;
	}

	public boolean isNull() {
		return isNull;
	}

	public int getTypeCode() {
		return typeCode;
	}

	private Charset charset() {
		return null == context ? StandardCharsets.UTF_8 : context.charset;
	}

	/** The value as text, at most maxLength characters of it. */
	public String getString(int maxLength, ConversionOptions options) throws SQLException {
		if (isNull) return null;
		// Byte arrays are decoded with the value's charset; any other object uses its toString.
		String s = object instanceof byte[] ? new String((byte[]) object, charset()) : object.toString();
		// Truncates to at most maxLength characters; for example, "abcdef" with maxLength 3 gives
		// "abc".
		return s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	public String getString(int maxLength, Messages messages) throws SQLException {
		return getString(maxLength, context);
	}

	public String getText() throws SQLException {
		return getString(Integer.MAX_VALUE, context);
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw cannotConvert(...)".
	 * The message holds the value's own text and the target type name.
	 */
	private SQLException cannotConvert(Messages messages, String type) throws SQLException {
		return messages.createException(6006, new String[] {getText(), type});
	}

	/**
	 * Tries these in order: a BigDecimal object as it is, a Boolean as 1 or 0, then the trimmed
	 * text. For example, " TRUE " gives 1, " 12.5 " gives 12.5, and "abc" fails with error 6006.
	 */
	private BigDecimal number(Messages messages, String type) throws SQLException {
		if (object instanceof BigDecimal) return (BigDecimal) object;
		if (object instanceof Boolean) return (Boolean) object ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = getText().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return s.equalsIgnoreCase("true") ? BigDecimal.ONE : BigDecimal.ZERO;
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw cannotConvert(messages, type);
		}
	}

	public boolean getBoolean(Messages messages) throws SQLException {
		// Any nonzero number is true: "-3" gives true, and "0.0" has signum 0, so it gives false.
		return !isNull && 0 != number(messages, "BOOLEAN").signum();
	}

	public byte getByte(Messages messages) throws SQLException {
		// The narrowing calls drop the fraction and wrap on overflow without an error: "2.9" gives
		// 2, and "300" gives 44 as a byte.
		return isNull ? 0 : number(messages, "TINYINT").byteValue();
	}

	public short getShort(Messages messages) throws SQLException {
		return isNull ? 0 : number(messages, "SMALLINT").shortValue();
	}

	public int getInt(Messages messages) throws SQLException {
		return isNull ? 0 : number(messages, "INTEGER").intValue();
	}

	public long getLong(Messages messages) throws SQLException {
		return isNull ? 0 : number(messages, "BIGINT").longValue();
	}

	public double getDouble(Messages messages) throws SQLException {
		if (isNull) return 0;
		if (object instanceof Number) return ((Number) object).doubleValue();
		try {
			// Double.parseDouble also accepts text such as "NaN" and "Infinity", which BigDecimal
			// rejects. Text it rejects, such as "true", falls back to number() and gives 1.0.
			return Double.parseDouble(getText().trim());
		} catch (NumberFormatException e) {
			return number(messages, "DOUBLE").doubleValue();
		}
	}

	public float getFloat(Messages messages) throws SQLException {
		return (float) getDouble(messages);
	}

	public BigDecimal getBigDecimal(Messages messages) throws SQLException {
		return isNull ? null : number(messages, "DECIMAL");
	}

	public Timestamp getTimestamp(Messages messages) throws SQLException {
		if (isNull) return null;
		// Covers Date, Time and Timestamp objects; a Timestamp's precision below a millisecond is
		// lost when it is copied.
		if (object instanceof java.util.Date) return new Timestamp(((java.util.Date) object).getTime());
		String s = getText().trim();
		try {
			// Text of ten characters, the length of yyyy-mm-dd, gets midnight appended, because
			// Timestamp.valueOf needs a time part.
			return Timestamp.valueOf(10 == s.length() ? s + " 00:00:00" : s);
		} catch (IllegalArgumentException e) {
			throw cannotConvert(messages, "TIMESTAMP");
		}
	}

	public Date getDate(Messages messages) throws SQLException {
		if (isNull) return null;
		// Values that are not Date objects go through getTimestamp, so their time of day stays in
		// the Date's milliseconds.
		return object instanceof Date ? (Date) object : new Date(getTimestamp(messages).getTime());
	}

	public byte[] getBytes(Messages messages) throws SQLException {
		return isNull ? null : object instanceof byte[] ? (byte[]) object : getText().getBytes(charset());
	}

	/** The value as the Java type of its sqlType. */
	public Object getObject(Messages messages) throws SQLException {
		if (isNull) return null;
		// An object held by the value is returned unchanged, whatever sqlType says.
		if (null != object) return object;
		switch (sqlType) {
			case Types.BOOLEAN: return getBoolean(messages);
			// TINYINT and SMALLINT come back as Integer, not as Byte or Short.
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER: return getInt(messages);
			case Types.BIGINT: return getLong(messages);
			case Types.REAL: return getFloat(messages);
			case Types.DOUBLE: return getDouble(messages);
			case Types.DECIMAL: return getBigDecimal(messages);
			case Types.DATE: return getDate(messages);
			case Types.TIMESTAMP: return getTimestamp(messages);
			case Types.VARBINARY: return getBytes(messages);
			// Any other type, such as VARCHAR or TIME, is returned as its text.
			default: return getText();
		}
	}
}
