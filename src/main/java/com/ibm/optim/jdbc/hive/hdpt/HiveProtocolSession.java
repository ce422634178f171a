/*
 * Builds and parses the binary request and reply messages for one statement's server operations,
 * writing through connection and reading through response. executeSql runs a full cycle:
 * sendStatement sends the SQL, readOperationHandle parses the reply and keeps a re-encoded copy of
 * the returned operation handle in operationHandle, then sendRelease and readReleaseResponse send
 * that handle back and check the answer. Each field on the wire is a type byte and a big-endian
 * two-byte field id followed by its value, and a zero type byte ends a struct. The scratch array
 * buffer is shared by encoding, parsing and handle assembly, so its contents only hold within one
 * call.
 */
package com.ibm.optim.jdbc.hive.hdpt;

import com.ibm.optim.hiveutil.HiveUtilException;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveStatementProtocol;
import com.ibm.optim.jdbc.hive.network.NetworkClient;
import com.ibm.optim.jdbc.hive.network.TypeSignatures;

import java.sql.SQLException;

public class HiveProtocolSession extends HiveStatementProtocol {
	private static String revisionTag = "$Revision: #2 $";	//$NON-NLS-1$


	/**
	 * Create a HiveProtocolSession.
	 * 
	 * @param networkClient
	 * @param statement
	 */
	public HiveProtocolSession(NetworkClient networkClient,
			HiveStatement2 statement) {
		super(networkClient, statement);
	}


	/**
	 * Set database. Fires a side-operation USE with the given name.

	 * @param database
	 * @throws SQLException
	 */
	@Override
	public void setDatabase (String database) throws SQLException {
		// The name is appended as given, so the text sent is exactly "use " followed by the
		// argument.
		executeSql( "use "+database );	
	}

	/**
	 * Execute without needing a PreparedStatement. Fires a side-operation using SQL.
	 */
	@Override
	public void executeSql(final String sql) throws SQLException {
		// The order matters: sendRelease writes operationHandle, which is only filled once
		// readOperationHandle has parsed the execute reply.
		sendStatement( sql );	
		readOperationHandle( );
		sendRelease( );
		readReleaseResponse( );
	}

	/**
	 * Sends an execute request carrying the given SQL text.
	 * 
	 * @param sql SQL text to send
	 */
	public void sendStatement (String sql) throws SQLException {

		if (prepared)
			closeOperation( );
		releaseResult( );
		
		// Worst-case encoded size, e.g. 3 bytes per char times a 100-char statement gives 300.
		int requestSize = connection.owner.maxBytesPerChar*sql.length( );

		// buffer only grows when too small; the new length is the size plus 63 with the low five
		// bits cleared, e.g. 300 gives 363 & ~31 = 352, a multiple of 32 with at least 32 spare
		// bytes.
		if (connection.owner.maxBytesPerChar*sql.length( ) > buffer.length)
			buffer = new byte[(requestSize+63)&~0x1f];
		int sqlLength;
		try { sqlLength = connection.owner.encoder.encode(sql, buffer, 0); } 
		    catch (HiveUtilException e) { throw connection.owner.errorFactory.createException(e); }

		// requestSize is reused as the message length: signature, 4 length bytes, struct header (1
		// type + 2 id) and session handle, string header (1+2), 4-byte string length, the encoded
		// SQL, and two zero bytes.
		requestSize = TypeSignatures.EXECUTE_REQUEST.length+4 + 
				+1+2+connection.sessionHandle.length+1+2+4+sqlLength+1+1;
		
		pendingError = null;
		connection.writeInt(requestSize);
		connection.writeBytes(TypeSignatures.EXECUTE_REQUEST.length, TypeSignatures.EXECUTE_REQUEST);
		connection.writeMessageHeader( );

		// Field 1 is a struct carrying the stored session handle bytes, field 2 a string with the
		// encoded SQL, and the two zero bytes end the structs.
		connection.writeByte((byte) 12);
		connection.writeShort((short) 1);	
		connection.writeBytes(connection.sessionHandle.length, connection.sessionHandle);
		connection.writeByte((byte) 11);
		connection.writeShort((short) 2);
		connection.writeInt(sqlLength);
		connection.writeBytes(sqlLength, buffer);
		connection.writeByte((byte) 0);
		connection.writeByte((byte) 0);
		connection.flush();
	}



	private final void readOperationHandle( ) throws SQLException {
		readResponse(TypeSignatures.EXECUTE_RESPONSE);
		int guidLength,length;
		// Lays out the nine bytes the reply must start with, struct field 1, struct field 1,
		// string field 1 (types 12, 12, 11, each with id 1); they also become the start of the
		// saved handle.
		buffer[3]=buffer[0]=12;
		buffer[7]=buffer[4]=buffer[1]=0;
		buffer[2]=buffer[8]=buffer[5]=1;
		buffer[6]=11;
		if (!response.expectBytes( buffer,9)) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		// From here each parsed field is re-encoded into buffer behind that header, so buffer ends
		// up holding a self-contained copy of the handle struct.
		guidLength = response.readInt( );
		buffer[9]=(byte)(guidLength>>24);
		buffer[10]=(byte)(guidLength>>16);
		buffer[11]=(byte)(guidLength>>8);
		buffer[12]=(byte)(guidLength);
		response.readBytes( buffer, 13, guidLength);
		int ptr = 13+guidLength;
		// A second string field (id 2) must follow; it is copied the same way, header, big-endian
		// length, then bytes.
		if (11 != response.readByte( ) || 2 != response.readShort( )) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		
		buffer[ptr++]=11;
		buffer[ptr++]=0;
		buffer[ptr++]=2;
		length = response.readInt( );
		buffer[ptr++]=(byte)(length>>24);
		buffer[ptr++]=(byte)(length>>16);
		buffer[ptr++]=(byte)(length>>8);
		buffer[ptr++]=(byte)(length);
		
		response.readBytes( buffer, ptr, length);
		ptr+=length;
		// A zero ends the inner struct, then an int field (type 8, id 2) follows whose four bytes
		// are copied unchanged.
		if (0 != response.readByte( ) || 8 != response.readByte( ) || 2 != response.readShort( )) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		
		buffer[ptr++]=0;
		buffer[ptr++]=8;
		buffer[ptr++]=0;
		buffer[ptr++]=2;
		length = response.readInt( );
		buffer[ptr++]=(byte)(length>>24);
		buffer[ptr++]=(byte)(length>>16);
		buffer[ptr++]=(byte)(length>>8);
		buffer[ptr++]=(byte)(length);
		// Next comes a bool field (type 2, id 3); its single value byte is copied as is.
		if (2 != response.readByte( ) || 3 != response.readShort( )) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		
		buffer[ptr++]=2;
		buffer[ptr++]=0;
		buffer[ptr++]=3;
		
		buffer[ptr++]=response.readByte( );
		byte blockType = response.readByte( );
		// An optional double field (type 4) is read and dropped, so it never appears in the saved
		// handle; what follows must be the zero ending the struct.
		if (4 == blockType) {
			response.skipBytes(2);
			response.readDouble( );
			blockType = response.readByte( );
		}
		if (0 != blockType) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		buffer[ptr++]=blockType;
		// Worked size: 16-byte first and second strings give ptr = 13+16 +3+4+16 +4+4 +3+1 +1 =
		// 65. The array is reused when the length matches, so a reference taken from getSessionKey
		// is overwritten by the next reply.
		if (null == operationHandle || operationHandle.length != ptr)
			operationHandle = new byte[ptr];
		System.arraycopy( buffer, 0, operationHandle, 0, ptr );
		prepared = true;
		// prepared is set before the status is read, so a throw from readStatus still leaves the
		// handle marked as held.
		readStatus( (short)2 );
		if (0 != response.readByte( ) || 0 != response.readByte( ) ) {// end
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		return;
	}

	/**
	 * Sends a release request that carries the operation handle.
	 * @throws SQLException
	 */
	public void sendRelease( ) throws SQLException {
		if (!prepared)
			closeOperation( );
		releaseResult( );
		int requestSize = TypeSignatures.RELEASE_REQUEST.length+4 +
				+1+2+connection.sessionHandle.length+operationHandle.length+9+1+1;
		pendingError = null;
		connection.writeInt(requestSize);
		connection.writeBytes(TypeSignatures.RELEASE_REQUEST.length, TypeSignatures.RELEASE_REQUEST);
		connection.writeMessageHeader( );
		connection.writeByte((byte) 12);
		connection.writeShort((short) 1);	
		connection.writeBytes(connection.sessionHandle.length, connection.sessionHandle);		
		// The handle was stored with field id 1; its low id byte is 2 only while it is written and
		// is put back to 1, so the stored copy stays usable for later calls.
		operationHandle[2] = 2;
		connection.writeBytes(operationHandle.length, operationHandle);
		operationHandle[2] = 1;
		writeEmptyMap((short)3);
		connection.writeByte((byte) 0);
		connection.writeByte((byte) 0);
		connection.flush();
	}

	/**
	 * Reads the response to the release request and checks its status blocks.
	 * 
	 * @throws SQLException
	 */
	private final void readReleaseResponse( ) throws SQLException {
		// Reply layout checked: status via readStatus, bool field 2, a string field 3 whose bytes
		// are skipped, bool field 4, then two zero bytes.
		readResponse( TypeSignatures.RELEASE_RESPONSE );
		readStatus((short) 1);
		int ptr =0;
		if (2 != response.readByte( ) || 2 != response.readShort( )) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		buffer[ptr++]=2;
		buffer[ptr++]=0;
		buffer[ptr++]=2;
		buffer[ptr++]=response.readByte( );
		if (11 != response.readByte( ) || 3 != response.readShort( )) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		int length = response.readInt( );
		response.skipBytes(length);
		if (2 != response.readByte( ) || 4 != response.readShort( )) {
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		
		buffer[ptr++]=2;
		buffer[ptr++]=0;
		buffer[ptr++]=4;
		buffer[ptr++]=response.readByte( );
		if (0 != response.readByte( ) || 0 != response.readByte( ) ) {// end marker
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}
		// closeOperation runs after a release only when session.queryType is not 2.
		if ( 2 != session.queryType ) {
			closeOperation( );
		}
		return;
		
	}


	/**
	 * Returns the same array readOperationHandle fills, not a copy.
	 */
	public byte[] getSessionKey( ) {
		return operationHandle;
	}
	/**
	 * Sends the given session key to the server.
	 * 
	 */
	public void sendPayload( byte [] payload ) throws SQLException {
		
		// Message length: signature, 4 length bytes, struct header and session handle, the
		// payload, and two zero bytes.
		int requestSize = TypeSignatures.BIND_REQUEST.length+4 +
				+1+2+connection.sessionHandle.length+payload.length+1+1;
		pendingError = null;
		connection.writeInt(requestSize);
		connection.writeBytes(TypeSignatures.BIND_REQUEST.length, TypeSignatures.BIND_REQUEST);
		connection.writeMessageHeader( );
		connection.writeByte((byte) 12);
		connection.writeShort((short) 1);
		connection.writeBytes(connection.sessionHandle.length, connection.sessionHandle);		
		// As in sendRelease, the field id byte is 2 only while the payload is written; the
		// caller's array is changed in place and set to 1 afterwards.
		payload[2]=2;
		connection.writeBytes(payload.length, payload);
		payload[2]=1;
		connection.writeByte((byte) 0);
		connection.writeByte((byte) 0);
		connection.flush();
	}
	public void readResult ( ) throws SQLException {

		String message = null; String sqlState = null;
		short event;
		int errCode = 0;
		// The reply must open with struct field 1 and an int field 1, read as the status.
		readResponse( TypeSignatures.BIND_RESPONSE );
		if (12 != response.readByte( ) || 1 != response.readShort( ) 
				|| 8 != response.readByte( ) || 1 != response.readShort( ))
		{
			rewind( );
			throw session.session.errorFactory.createException(7001);
		}		
		int status = response.readInt( );
		byte fieldType;
		// Fields are read until a zero type byte: ids 1 and 2 are skipped by type, 3 gives the SQL
		// state with 08S01 mapped to 01000, 4 the error code, 5 the message.
		for (fieldType = response.readByte( ); 0 != fieldType; fieldType = response.readByte( )) {
			event = response.readShort( );
			switch (event) {
	         case 2:
	         case 1:
	        	 response.skipValue(false, fieldType);
	        	 break;
	         case 3:
	        	 sqlState = response.readPrefixedString( );
	        	 if (sqlState.equals("08S01"))
	        		 sqlState = "01000";
	        	 break;
	         case 4:
	        	 errCode = response.readInt( );
	        	 break;
	         case 5:
	         	 message = response.readPrefixedString( );
	        	 break;
			}
        }
				// Only a message starting with 150005 together with status 3 or 4 raises an error,
				// using 40003 when no SQL state came back; any other reply returns normally.
				if (null != message && message.startsWith("150005") && 
						(3 == status || 4 == status))
				{
					rewind( );
					String[] arguments = new String[] { message };
					throw session.session.errorFactory.createException( 6001, arguments, null == sqlState? "40003": sqlState, errCode);
				}
        return;
	}
	
}
