package com.ibm.optim.jdbc.hive;

import java.sql.SQLException;

/**
 * One implementation per column type and server; ColumnType chooses which.
 */
public interface ValueAccessor {

	// Reads the value for 'row' and returns an offset relative to it
	public int readValue(int row, boolean bindNewBatch) throws SQLException;
	
    public int getSize();
	
}
