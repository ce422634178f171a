package com.ibm.optim.jdbc.hivebase;

/**
 * A value read as bytes: data holds them, length counts them.
 */
public abstract class ByteArrayValue extends BaseValue {

	public byte[] data = new byte[16];

	public int length;

	/**
	 * metadataId is the java.sql.Types of the column that the value belongs to.
	 */
	public ByteArrayValue(ConversionOptions context, int type, int metadataId) {
		super(context, type);
		sqlType = metadataId;
	}
}
