/*
 * Runs this statement's operation over a second connection: execute takes the operation handle
 * held by its HiveProtocolSession, opens a new NetworkClient, sets the database, opens a session,
 * sends the handle with sendPayload and reads the reply with readResult. The new connection is
 * closed in every case, even when a step throws.
 */
package com.ibm.optim.jdbc.hive.hdpt;

import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.network.NetworkClient;
import com.ibm.optim.jdbc.hivebase.Messages;

import java.net.SocketException;
import java.sql.SQLException;

/**
 * Opens a separate connection and sends the session key of this
 * statement's protocol session over it, then reads the result.
 */
public class OneShotStatement extends HiveStatement2 {

	public OneShotStatement(NetworkClient networkClient, int resultSetType, int resultSetConcurrency, Messages messages, int serverType) {
		super(networkClient, resultSetType, resultSetConcurrency, messages, serverType);
	}
	
	@Override
	public boolean isReusable() {
		return true;
	}
	
	@Override
	public void execute( ) throws SQLException {
		byte[] sessionKey = ((HiveProtocolSession)serverImpl).getSessionKey( );
		NetworkClient newWire;
		try {
			// The new connection takes this socket's read timeout; if reading it throws
			// SocketException, 0 is passed instead.
			newWire = new NetworkClient(3, connection.connectionProperties, connection.context, messages, (HiveImplConnection)connection, session.getSocket( ).getSoTimeout( ));
		} catch (SocketException e2) {
			newWire = new NetworkClient(3, connection.connectionProperties, connection.context, messages, (HiveImplConnection)connection, 0);
		}
		try{
			HiveProtocolSession session2 = new HiveProtocolSession(newWire, this);

			session2.setDatabase (session.hiveConnection.databaseName);
			if (!session2.isOpen( ))
				throw messages.createException(7007);
			session2.openSession( );
			session2.sendPayload( sessionKey );
			session2.readResult( );
		} finally
		{
			newWire.close( );
		}
	}

}
