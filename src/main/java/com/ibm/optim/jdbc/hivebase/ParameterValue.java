package com.ibm.optim.jdbc.hivebase;

/**
 * The value of a parameter marker, with the java.sql.Types it was set as.
 */
public class ParameterValue extends BaseValue {

	public ParameterValue(int sqlType, Object object) {
		super(object);
		this.sqlType = sqlType;
	}

	/** The value itself, for its type code and text. */
	public BaseValue getObject() {
		return this;
	}
}
