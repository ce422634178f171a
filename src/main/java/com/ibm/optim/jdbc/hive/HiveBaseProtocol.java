/*
 * Supplies default, mostly empty implementations of a Hive protocol's session, statement, schema
 * and row-reading operations, for concrete subclasses to override as needed. Void methods do
 * nothing, counting methods return 0, stream getters return null and isOpen reports true. The
 * fields hold the network connection, the packet reader for responses and the current statement.
 * Only releaseResult has logic: it goes through the network connection's owner to the owning
 * connection's two result candidates and releases the first one when it differs from the second.
 */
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

	public void closeOperation() throws SQLException {
		
	}

	public void discardRows(HiveStatement result, int rowsLeft, int fetchSize, boolean fetchPending) throws SQLException {
		
	}

	public int bufferRows(HiveStatement result, int rowCount) throws SQLException {
		return 0;
	}

	public void setDatabase(String db) throws SQLException {
		
	}



	public void executeSql(String sql) throws SQLException {
		
	}

	public int describeTable(String table, ArrayList<String> columnNames, ArrayList<String> columnTypes, ArrayList<String> columnComments, boolean formatted) throws SQLException {
		return 0;
	}

	public void fetchSchema() throws SQLException {
		
	}

	public int show(String what, ArrayList<String> names) throws SQLException {
		return 0;
	}

	public int fetchResults(int maxRows) throws SQLException {
		return 0;
	}

	public int getBytesRead() {
		return 0;
	}

	public InputStream getStream(int length) {
		return null;
	}

	public InputStream getClobStream(int length) {
		return null;
	}

	public void openSession() throws SQLException {
	}
	
	public void closeStatement() throws SQLException {
		
	}

	public int readField(RawValue value, int maxLength) throws SQLException {
		return 0;
	}



	public boolean isOpen() throws SQLException {
		return true;
	}

	public int readLastField(RawValue value, int length) throws SQLException {
		return 0;
	}

	public void readRow(boolean lastRow) throws SQLException {
	}

	public void setResponse(com.ibm.optim.jdbc.hive.network.NetworkPacketReader reader) {
		
	}

	public void sendOpenRequest(ConnectionOptions options) throws SQLException {
		
	}

	
	/**
	 * Releases the connection's first result candidate unless it is also the second one.
	 * @throws SQLException 
	 */
	protected void releaseResult() throws SQLException {
		final HiveImplConnection hconn = connection.owner.hiveConnection;
		
		final HiveStatement first = hconn.firstCandidate;
		final HiveStatement second = hconn.secondCandidate;
		
		// Nothing is released when there is no first candidate, or when both slots hold the same
		// statement, so a statement still held as second candidate is not released through this
		// path.
		if (null == first || first == second) return;
		
		// The slot is emptied before the statement's own releaseResult runs, so the connection no
		// longer refers to it even if that call throws.
		hconn.firstCandidate = null;
		
		first.releaseResult();		
	}


	
}
