package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hivebase.ConnectionOptions;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public abstract class HiveBaseProtocol {
	
	public static String footprint = "$Revision: #1 $";
	
	InputStream inputStream = null;
	
	public PacketReader response = null;

	protected com.ibm.optim.jdbc.hive.network.HiveNetworkConnection connection = null;

	public HiveStatement2 session;

	public void open() throws SQLException {
		
	}

	public void fetchRows(HiveStatement hstmt, int currentRow, int numRowsToFetch, boolean scrollable) throws SQLException {
		
	}

	public int execute(HiveStatement stmt, int startRow) throws SQLException {
		return 0;
	}

	public void setDatabase(String db) throws SQLException {
		
	}



	public void executeSql(String sql) throws SQLException {
		
	}

	public int prepareQuery(String currentSql, ArrayList<String> valueParamIndexes, ArrayList<String> valueParamString, ArrayList<String> valueParamTypes, boolean flattenSubqueries) throws SQLException {
		return 0;
	}

	public void commit() throws SQLException {
		
	}

	public int prepareStatement(String paramString, ArrayList<String> valueParamIndexes) throws SQLException {
		return 0;
	}

	public int setFetchSize(int fetchSize) throws SQLException {
		return 0;
	}

	public int getMaxRows() {
		return 0;
	}

	public InputStream getStream(int columnIndex) {
		return null;
	}

	public InputStream getClobStream(int columnIndex) {
		return null;
	}

	public void cancel() throws SQLException {
	}
	
	public void closeStatement() throws SQLException {
		
	}

	public int fetchRow (RawValue row, int currentRow) throws SQLException {
		return 0;
	}



	public boolean isOpen() throws SQLException {
		return true;
	}

	public int bindBatch(RawValue value, int arrayRecords) throws SQLException {
		return 0;
	}

	public void setAutoCommit(boolean doAutoCommit) throws SQLException {
	}

	public void handleMessage(com.ibm.optim.jdbc.hive.network.NetworkPacketReader msg) {
		
	}

	public void applyOptions(ConnectionOptions options) throws SQLException {
		
	}

	
	/**
	 * Releases the connection's first result candidate unless it is also the second one.
	 * @throws SQLException 
	 */
	protected void releaseResult() throws SQLException {
		final HiveImplConnection hconn = connection.owner.hiveConnection;
		
		final HiveStatement first = hconn.firstCandidate;
		final HiveStatement second = hconn.secondCandidate;
		
		if (null == first || first == second) return;
		
		hconn.firstCandidate = null;
		
		first.releaseResult();		
	}


	
}
