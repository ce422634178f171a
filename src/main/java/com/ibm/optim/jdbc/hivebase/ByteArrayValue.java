package com.ibm.optim.jdbc.hivebase;

/**
 * A value read as bytes: data holds them, length counts them.
 */
public abstract class ByteArrayValue extends BaseValue {

	public byte[] data = new byte[16];

	public int length;

	/**
	 * sqlType is the java.sql.Types of the column that the value belongs to.
	 */
	public ByteArrayValue(ConversionOptions context, int type, int sqlType) {
		super(context, type);
		this.sqlType = sqlType;
	}
}
