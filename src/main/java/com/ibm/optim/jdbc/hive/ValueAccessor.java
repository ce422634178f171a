package com.ibm.optim.jdbc.hive;

import java.sql.SQLException;

/**
 * One implementation per column type and server; ColumnType chooses which.
 */
public interface ValueAccessor {

	// Reads the value at 'position' and returns the position of the next one
	public int readValue(int position, boolean lastColumn) throws SQLException;
	
    public int getTypeCode();
	
}
