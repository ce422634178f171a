package com.ibm.optim.jdbc.hivebase;

/**
 * The values of a statement's parameter markers for one execution.
 */
public class ParameterRow {

	private final ParameterValue[] values;

	public ParameterRow(ParameterValue[] values) {
		this.values = values;
	}

	/**
	 * The value of parameter column (from 1) in row, which is 1: a row holds one set of values,
	 * since the driver has no batches.
	 */
	public ParameterValue getValue(int column, int row) {
		return values[column - 1];
	}
}
