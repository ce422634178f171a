package com.ibm.optim.jdbc.hive.hiveServer2;

import com.ibm.optim.hiveutil.HiveUtilException;
import com.ibm.optim.hiveutil.StreamBuffer;
import com.ibm.optim.jdbc.hive.HiveBaseProtocol;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hive.RawValue;
import com.ibm.optim.jdbc.hive.buffered.BufferedPacketReader;
import com.ibm.optim.jdbc.hive.network.NetworkClient;
import com.ibm.optim.jdbc.hive.network.NetworkPacketReader;
import com.ibm.optim.jdbc.hive.network.TypeSignatures;
import com.ibm.optim.jdbc.hivebase.ConnectionOptions;
import com.ibm.optim.jdbc.hivebase.ResultInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class HiveStatementProtocol extends HiveBaseProtocol {

  private static String revision = "$Revision: #8 $";

	/**
	 * An error read from a server response; it is thrown once the response
	 * has been processed.
	 */
	protected SQLException   pendingError;
	
	protected byte[] 		buffer;
	
	/** 
	 * Reading individual column values is delegated to an instance of the
	 * ColumnReader class.
	 */
	private HiveServer2Metadata 	valueReader;
	
	/** 
	 * resetPosition is the position just past the current response message,
	 * used by rewind() to skip any unread data of that message.
	 */
	int resetPosition;
	
	/**
	 * endOfData stops the result stream from returning further data.
	 */
	boolean 	endOfData;
	
	/** stream holds the InputStream returned by getStream and getClobStream. */
	ResultStream 			stream;
	
	/** bytesRead holds the number of bytes read through the stream. */
	int 					bytesRead;
	
	/** 
	 * operationHandle holds the handle saved by readExecuteResponse(), which is written into
	 * the requests that follow.
	 */
	protected byte [] 	operationHandle;
	
	/** prepared indicates that a handle has been saved and not yet released by closeOperation(). */
	protected boolean 	prepared;
	
	
	/**
	 * @param networkClient
	 * @param session
	 */
	public HiveStatementProtocol(NetworkClient networkClient, 
				HiveStatement2 session) {
		super.session 		= session;
		super.response 		= networkClient.getReader();
		super.connection 	= networkClient.getWriter();
		buffer 				= new byte[128];
	}
	
	/**
	 * Set the current PacketReader instance.
	 * @param message
	 */
	@Override
	public void setResponse(NetworkPacketReader message) {
		super.response = message;
	}

	
	/**
	 * Sends a request carrying the saved handle and reads the status of the response.
	 */
	@Override
	public void closeOperation() throws SQLException {
		releaseResult();
		int requestLength = TypeSignatures.CLOSE_OPERATION_REQUEST.length + 4 + 3 + operationHandle.length + 1 + 1;
		pendingError = null;
		
		super.connection.writeInt(requestLength);
		super.connection.writeBytes(TypeSignatures.CLOSE_OPERATION_REQUEST.length, TypeSignatures.CLOSE_OPERATION_REQUEST);
		super.connection.writeMessageHeader();
		super.connection.writeByte((byte) 12);
		super.connection.writeShort((short) 1);
		super.connection.writeBytes(operationHandle.length, operationHandle);
		super.connection.writeByte((byte) 0);
		super.connection.writeByte((byte) 0);
		super.connection.flush();
		prepared = false;
		
		readResponse(TypeSignatures.CLOSE_OPERATION_RESPONSE);
		readStatus((short) 1); 
		
		if ( 0 == response.readByte() && 0 == response.readByte() )
			return;
		
		rewind();
		throw super.session.session.errorFactory.createException(7001);
	}
	
	@Override
	public void discardRows(HiveStatement result, int rowsLeft, int fetchSize, boolean fetchPending) 
				throws SQLException {
		if ( response.charCount == 0 ) {
			rewind();
			closeOperation();
			response.wire.hiveConnection.firstCandidate = null;
		}
		else
			setResponse( response.wire.getReader() );
	}
	
    /**
     * Send a statement to the server for execution.
     * @param sql
     */
    @Override
    public void executeSql(String sql)
                throws SQLException {
    	if ( prepared ) 
    		closeOperation();
    	releaseResult();
    	int length = (sql.length() * super.connection.owner.maxBytesPerChar);
        if ( (sql.length() * super.connection.owner.maxBytesPerChar) > buffer.length ) {
			length = (length + 63) & ~0x1F;
			buffer = new byte[length];
		}
	    try {
	    	length = super.connection.owner.encoder.encode(sql, buffer, 0);
		} catch (HiveUtilException invalidCharException) { throw super.connection.owner.errorFactory.createException(invalidCharException); }
        
        int requestLength = TypeSignatures.EXECUTE_REQUEST.length + 4 + 1 + 2 + 
            super.connection.sessionHandle.length + 1 + 2 + 4 + length + 9 + 1 + 1;
        pendingError = null;
        
        super.connection.writeInt(requestLength);
        super.connection.writeBytes(TypeSignatures.EXECUTE_REQUEST.length, TypeSignatures.EXECUTE_REQUEST);
        super.connection.writeMessageHeader();
        super.connection.writeByte((byte) 12);
		super.connection.writeShort((short) 1);
        super.connection.writeBytes(super.connection.sessionHandle.length, super.connection.sessionHandle);
        super.connection.writeByte((byte) 11);
		super.connection.writeShort((short) 2);
        super.connection.writeInt(length);
        super.connection.writeBytes(length, buffer);
        writeEmptyMap((short) 3);
        super.connection.writeByte((byte) 0);
		super.connection.writeByte((byte) 0); 
        super.connection.flush();
        
        // Read the response from the statement... 
        readExecuteResponse();
    }
    
    
    /**
     * describeTable executes a "describe" statement on the Hive server and collects
     * the name, type and comment columns of the rows it returns.
     * @param table
     * @param columnName
     * @param columnTypeName
     * @param columnComment
     * @param formatted
     * @return the number of rows read
     */
    @Override
    public int describeTable(String table, ArrayList<String> columnName, ArrayList<String>
			columnTypeName, ArrayList<String> columnComment, boolean formatted)
							throws SQLException {
    	releaseResult();
		pendingError = null;
		
		if ( null == valueReader )
			valueReader = new HiveServer2Metadata(super.session, null);
		
		String describeSql = 
			(formatted) ? "describe formatted " + table : "describe " + table;
		
		executeSql(describeSql);
		int rows = fetchResults(Integer.MAX_VALUE);
		
		for ( int i=0; i<rows; i++ ) {
			if ( 15 != response.readByte() || 1 != response.readShort() ||
					  12 != response.readByte() ||
					  	3 != response.readInt() ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			
			// We read 3 columns, to allow for the formatted describe output in 3 columns (name, type, comment)
			valueReader.readValue(1, false);
			columnName.add(
				valueReader.getString(1024, 
							super.session.connection.context).trim());
			valueReader.readValue(1, false);
			if ( null != columnTypeName ) {
				if ( valueReader.isNull() )
					columnTypeName.add("");
				else
					columnTypeName.add(
						valueReader.getString(1024, 
										super.session.connection.context).trim());
			}
			valueReader.readValue(1, true);
			if ( null != columnComment ) {
				if ( valueReader.isNull()  )
					columnComment.add("");
				else 
					columnComment.add(valueReader.getString(1024, 
							super.session.connection.context).trim());
			}
		} 
		if ( 0 < rows && ( 0 != response.readByte() || 0 != response.readByte() || 0 != response.readByte() ) ){
			throw super.session.session.errorFactory.createException(7001);
		}
		
		closeOperation();
		return rows;
    }
    
	
	@Override
	public int fetchResults(int maxRows) throws SQLException {
		int result = 0;
		HiveImplConnection c = super.connection.owner.hiveConnection;
		HiveStatement firstCandidate = c.firstCandidate;
		HiveStatement secondCandidate = c.secondCandidate;
		if ( null != firstCandidate && firstCandidate != secondCandidate )
			releaseResult();
			
		response = c.networkClient.getReader();
		c.firstCandidate = c.secondCandidate;
	
		int length = TypeSignatures.FETCH_REQUEST.length + 4 + 3 + operationHandle.length + 7 + 11 + 2;
		super.connection.writeInt(length);
		super.connection.writeBytes(TypeSignatures.FETCH_REQUEST.length, TypeSignatures.FETCH_REQUEST);
		super.connection.writeMessageHeader();
		super.connection.writeByte((byte) 12);
		super.connection.writeShort((short) 1);
		
		super.connection.writeBytes(operationHandle.length, operationHandle);
		super.connection.writeIntField((short) 2, 0);
		super.connection.writeLongField((short) 3, maxRows);
		
		super.connection.writeByte((byte) 0);
		super.connection.writeByte((byte) 0); 
		super.connection.flush();
		
		readResponse(TypeSignatures.FETCH_RESPONSE);
		readStatus((short) 1);	
		
		byte tag = response.readByte();
		if ( 2 == tag ) {
			response.skipBytes(3);
			tag = response.readByte( );
		}
		if ( 12 == tag ) {
			if ( 3 != response.readShort() ||  
					10 != response.readByte() ||
					 		1 != response.readShort() ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			
			response.skipBytes(8);
			if ( 15 != response.readByte() || 2 != response.readShort() ||
								  12 != response.readByte() ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001); 
			}
			
			result = response.readInt();
			if ( 0 == result &&
						( 0 != response.readByte() || 0 != response.readByte() ||
									0 != response.readByte() ) )
				throw super.session.session.errorFactory.createException(7001);
		}
		return result;
	}

	
	/**
	 * Sends a request carrying the saved handle and reads the result set schema
	 * from the response.
	 */
	@Override
	public void fetchSchema() throws SQLException {
		releaseResult();
		int length = TypeSignatures.SCHEMA_REQUEST.length + 4 + 1 + 2 + 
			operationHandle.length + 1 + 1;
		pendingError = null;
		
		super.connection.writeInt(length);
		super.connection.writeBytes(TypeSignatures.SCHEMA_REQUEST.length, TypeSignatures.SCHEMA_REQUEST);
		super.connection.writeMessageHeader();
		super.connection.writeByte((byte) 12);
		super.connection.writeShort((short) 1);
		super.connection.writeBytes(operationHandle.length, operationHandle);
		super.connection.writeByte((byte) 0);
		super.connection.writeByte((byte) 0);
		super.connection.flush();
		
		readResponse(TypeSignatures.SCHEMA_RESPONSE);
		readStatus((short) 1);
		if ( ( 12 == response.readByte() ) && 
						( 2 == response.readShort() ) && 
								( 15 == response.readByte() ) &&
										( 1 == response.readShort() ) &&
											( 12 == response.readByte() ) ) {
			readSchema(response.readInt());
		}
		else {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
		
		if ( 0 == response.readByte()  && 0 == response.readByte() && 0 == response.readByte() ) 
			return;
		rewind();
		throw super.session.session.errorFactory.createException(7001);
	}
	
    /**
     * show runs a "show" command and collects the first column of each row.
     */
    @Override
    public int show(String what, ArrayList<String> names) throws SQLException {
		int rows = 0;
		if ( null == valueReader )
			valueReader = new HiveServer2Metadata(super.session, null);
		
		executeSql("show " + what);
		rows = fetchResults(Integer.MAX_VALUE);

		for ( int i=0; i<rows; i++ ) {
			if ( 15 != response.readByte() || 1 != response.readShort() ||
				  12 != response.readByte() ||
				  	1 != response.readInt() ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			valueReader.readValue(1, true);
			names.add(valueReader.getString(1023, super.session.connection.context));
		} 
		if ( rows > 0 )  {
			if ( 0 != response.readByte() || 0 != response.readByte() || 0 != response.readByte() ) {
				throw super.session.session.errorFactory.createException(7001);
			}
		}
		closeOperation();
		return rows;
    }
    
    /**
     * Set the current database with a "use" statement.
     * @param database
     * @throws SQLException
     */
    @Override
    public void setDatabase(String database) throws SQLException
    {
    	executeSql("use " + database);
    }
    
    
    /**
     * Reads the pending execute response and then releases the saved handle.
     */
    @Override
    public void closeStatement() 
    	throws SQLException
    {
    	readExecuteResponse();
    	if ( prepared )
    		closeOperation();
    }
        
    /**
     * readRow reads the header of a row of column values and assigns the
     * value positions of the columns of the current schema; if the flag is set,
     * the end of the row list is read as well.
     * @param lastRow
     */
    @Override
    public void readRow(boolean lastRow) 
				throws SQLException {
		ResultInfo schema = super.session.resultSet;
		
		int 	numColumns = schema.getColumnCount();
		int offset = 1;
		pendingError = null;
		
		if ( ( 15 != response.readByte() ) || 
								( 1 != response.readShort() ) ||
									( 12 != response.readByte() ) ||
										( numColumns != response.readInt() ) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}

		for ( int i=1; i<numColumns; i++ ) {
			offset = ((ColumnType) schema.getColumn(i)).valueHandler.readValue(offset, false); 
		}
		ColumnType col = (ColumnType) schema.getColumn(numColumns);
		col.valueHandler.readValue(offset, true);

		if ( ! lastRow )
			return;
		
		if ( ( 0 != response.readByte() ) || ( 0 != response.readByte() ) || ( 0 != response.readByte() ) ) {
			throw super.session.session.errorFactory.createException(7001);
		}
	}
	
	
	/**
	 * readExecuteResponse is called immediately after sending an execute request. It reads
	 * the handle returned by the server and saves it in operationHandle for
	 * the requests that follow.
	 */
	protected void readExecuteResponse() throws SQLException { 
		int         length;
		readResponse(TypeSignatures.EXECUTE_RESPONSE);
		readStatus((short) 1);
		
		buffer[0] = 12;
		buffer[1] = 0;
		buffer[2] = 2;
		buffer[3] = 12; 
		
       	buffer[4] = 0;
       	buffer[5] = 1;
		buffer[6] = 11;
		buffer[7] = 0;
		buffer[8] = 1;
		
		if ( ! response.expectBytes(buffer, 9) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
		buffer[2] = 1;
		// Get the length of the first handle field ... and save for the request.
		length = response.readInt();
		ensureBuffer(13, length);
		buffer[9] = (byte) (length >> 24);
		buffer[10] = (byte) (length >> 16);
		buffer[11] = (byte) (length >> 8);
		buffer[12] = (byte) length;
       
		int position = 13;
		response.readBytes(buffer, position, length);
		position += length;
		
		if ( ( 11 != response.readByte() ) || 
							( 2 != response.readShort() ) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
		
		buffer[position++] = 11;
		buffer[position++] = 0;
		buffer[position++] = 2;
		length = response.readInt();
		ensureBuffer(position + 4, length);
		buffer[position++] = (byte) ( length >> 24 );
		buffer[position++] = (byte) ( length >> 16 );
		buffer[position++] = (byte) ( length >> 8 );
		buffer[position++] = (byte) length;
		
		// Read in the value ...
		int newPosition = position + length;
		response.readBytes(buffer, position, length);
		position = newPosition;
		
		if ( ( 0 != response.readByte() ) ||
					 		( 8 != response.readByte() )  ||
					 				( 2 != response.readShort() ) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}

		buffer[position++] = 0;
        buffer[position++] = 8;
		buffer[position++] = 0;
        buffer[position++] = 2;
		length = response.readInt();
		buffer[position++] = (byte) (length >> 24);
		buffer[position++] = (byte) (length >> 16);
		buffer[position++] = (byte) (length >> 8);
		buffer[position++] = (byte) length;
	
		if ( ( 2 != response.readByte() ) ||  
					 		( 3 != response.readShort() ) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
		
		buffer[position++] = 2;
		buffer[position++] = 0;
        buffer[position++] = 3;

		buffer[position++] = response.readByte();
		
		byte type = response.readByte();
		if ( 4 == type ) {
			response.skipBytes(2);
			response.readDouble();
			type = response.readByte();
		}

		if ( 0 != type ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
		
		buffer[position++] = type;
				
		if ( (null == operationHandle) || (operationHandle.length != position) )
			operationHandle= new byte[position];
		
		System.arraycopy(buffer, 0, operationHandle, 0, position);
		prepared = true;
		
		if ( 0 != response.readByte() || 0 != response.readByte() ){ 
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}

		if ( super.session.queryType != 2 )
			closeOperation();
	}


	/**
	 * readResponse begins to process a response from the server: it reads the
	 * message length, the version and the message type. A server-side error
	 * is read and thrown; otherwise the expected signature, the version and
	 * the start of the reply are checked.
	 *
	 * @param signature
	 * @throws SQLException
	 */
	protected void readResponse(byte[] signature) throws SQLException {
		
		resetPosition = response.readInt();
		resetPosition = resetPosition + 4; // Position after the message, past the length field.
	
		if ( -32767 != response.readShort() ) {
			pendingError = super.session.session.errorFactory.createException(7001);
		}

		int responseType = response.readShort();

		if ( 3 == responseType ) { // Server-side error 
			response.skipBytes(response.readInt() + 4);
			readError();
		} else if ( 2 == responseType ) {
			if ( ( signature.length == response.readInt() ) &&  
									( response.expectBytes(signature, signature.length) ) &&
											( super.session.session.sequenceId == response.readInt() ) &&
												( 12 == response.readByte() ) &&
														( 0 == response.readShort() ) ) {
				return;
			}
			pendingError = super.session.session.errorFactory.createException(7001);
		}
		rewind();
		
		throw pendingError;
	}
	
	/**
	 * Read an error sent by the server, and store it in pendingError.
	 */
	private final void readError() throws SQLException {
		String message = null;
		String state = "HY000";
		int nativeError = 0;
		byte field = response.readByte();
		while ( 0 != field ) {
			switch(response.readShort()) {
			case 1:
				message = response.readPrefixedString();
				break;
			case 2:
				nativeError = response.readInt();
				break;
			case 3:
				state = response.readPrefixedString();
				if ( state.equals("08S01") ) 
					state = "01000";
				break;
			default:
				break;
			}
			field = response.readByte();
		}

		String[] replacements = new String[] { message };
		
		pendingError = super.session.session.errorFactory.createException(
		    6001, replacements,
				(null == state) ? "40003" : state,
					nativeError);
	}


	/**
	 * Read a schema, set up the column information
	 * @param numColumns
	 * @throws SQLException
	 */
	private final void readSchema(int numColumns) throws SQLException
	{
		int encodedTypeCode = 0;
		
		buffer[0] 	= 12;
		buffer[1] 	= 0;
		buffer[2] 	= 2;
		buffer[3]	= 15;
		buffer[4] 	= 0;
		buffer[5] 	= 1;
		buffer[6] 	= 12;
		buffer[9] = buffer[8] = buffer[7] = 0; 
		buffer[10] 	= 1;
		buffer[11] 	= 12;
		
		super.session.resultSet = new ResultInfo();
		
		String columnLabel = null;
		int columnSize = 0;
		byte tag = 0;
	    for ( int i=0; i<numColumns; i++ ) {
			columnSize = 0;
			tag = 0;
			
			if ( ( 11 != response.readByte() ) || 
							 	( 1 != response.readShort() ) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			
			// Read the name of the column, then the type description.
			columnLabel = response.readPrefixedString();
			
 		    if ( ! response.expectBytes(buffer, 12) ) {
 		    	rewind();
 		    	throw super.session.session.errorFactory.createException(7001);
 		    }
 		    
			switch ( response.readShort() ) {
				case 1:
					if ( ( 8 != response.readByte() ) || 
								( 1 != response.readShort() ) ) {
						rewind();
						throw super.session.session.errorFactory.createException(7001);
					} 
					encodedTypeCode = response.readInt();
					tag = response.readByte();
					break;
					
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					tag = response.readByte();
					while ( 0 != tag ) {
						response.skipValue(false, tag);
						tag = response.readByte();
					}
					encodedTypeCode = -1;
					break;
				default:
					break;
			}
		
			if ( 12 == tag ) {
				response.skipBytes(2);
			
				if ( 13 != response.readByte() ) {
					rewind();
					throw super.session.session.errorFactory.createException(7001);
				}
  
				response.skipBytes(2);
				byte typeTag = response.readByte();
				byte expression = response.readByte();
				if ( ( 11 != typeTag ) ||
									 ( 12 != expression ) ) {
					rewind();
					throw super.session.session.errorFactory.createException(7001);
				}
			
				int hintCount = response.readInt();
				byte[] lengthTag = TypeSignatures.LENGTH_QUALIFIER;
				for ( int n = 0;  n<hintCount; n++ ) {
					if ( ( lengthTag.length != response.readInt() ) || 
							( ! response.expectBytes(lengthTag, lengthTag.length) ) ||
									( 8 != response.readByte() ) ||
										( 1 != response.readShort() ) ) {
						rewind();
						throw super.session.session.errorFactory.createException(7001);
					}
					columnSize = response.readInt();
				}

				response.skipBytes(5);

			} else if ( ( 0 != tag ) || 
							( 0 != response.readByte() ) || 0 != response.readByte() ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			
			if ( ( 8 != response.readByte() ) ||
								( 3 != response.readShort() ) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);

			}
			int columnIndex = response.readInt();
			
			tag = response.readByte();
			if ( 11 == tag ) {
				response.skipBytes(2);
				int innerLength = response.readInt();
				response.skipBytes(innerLength);
				tag = response.readByte();
			}

			if ( ( 0 != tag ) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			
			try {
				if ( -1 != encodedTypeCode ) {
					super.session.resultSet.addColumn(new ColumnType(columnIndex, columnLabel,
							TypeSignatures.TYPE_NAMES[encodedTypeCode],
							TypeSignatures.TYPE_NAMES[encodedTypeCode].length, super.session, columnSize));
				}
			} catch (SQLException e) {
				rewind();
				throw e;
			}
		}
	}

	
	/**
	 * readField is not supported by this protocol and always returns 0.
	 * @param value
	 * @param maxLength
	 * @return 0
	 * @throws SQLException
	 */
	@Override
	public int readField(RawValue value, int maxLength) throws SQLException
	{
		return 0;
	}
	
	private final int readBlock(byte[] buffer, int offset, int blockLength, int length)
		throws SQLException
	{
		return 0;
	}
	

	/**
	 * readLastField returns the given length unchanged.
	 * @param value
	 * @param length
	 * @return
	 * @throws SQLException
	 */
	@Override
	public int readLastField(RawValue value, int length) throws SQLException
	{
		return length;
	}

	/**
	 * readFromBuffer copies length bytes from the response into result,
	 * refilling the response buffer as needed.
	 * @param result
	 * @param length
	 * @throws SQLException
	 */
	private final int readFromBuffer(byte[] result, int offset, int length) throws SQLException
	{
		if ( response.position == response.limit )
			response.ensureAvailable( (length < response.buffer.length ) ? length : response.buffer.length );
		
		if ( length <= (response.limit - response.position) ) {
			System.arraycopy(response.buffer, response.position, result, offset, length);
			response.position += length;
		} else {
			int copyLength = length;
			int amountToCopy = 0;
			int accumulatedAmount = 0;
			
			while( copyLength > 0 ) {
				amountToCopy = response.limit - response.position;
				if ( copyLength > amountToCopy ) {
					System.arraycopy(response.buffer, response.position, result, offset+accumulatedAmount, amountToCopy);
					copyLength = copyLength - amountToCopy;
					accumulatedAmount += amountToCopy;
					response.position += amountToCopy;
					response.ensureAvailable((copyLength < response.buffer.length ) ? copyLength:  response.buffer.length);
				} else {
					amountToCopy = copyLength;
					System.arraycopy(response.buffer, response.position, result, offset+accumulatedAmount, amountToCopy);
					accumulatedAmount += amountToCopy;
					response.position += copyLength;
					copyLength = 0;
				}
			}
		}
		
		return length;
	}
	
	@Override
	public ResultStream getStream(int length) {
		if ( null == stream )
			stream = new ResultStream();
		stream.open(length, false);
		return stream;
	}
	
	@Override
	public ResultStream getClobStream(int length) {
		if ( null == stream )
			stream = new ResultStream();
		stream.open(length, true);
		return stream;
	}
	
	public class ResultStream extends InputStream {
		
		int 				limit;
		boolean 			chunked;
		
		/**
		 * Opens the InputStream, resetting state information to allow new results to be read.
		 * @param length
		 * @param chunked
		 */
		final void open(int length, boolean chunked) {
			this.limit = length;
			bytesRead = 0;
			this.chunked = chunked;
			endOfData = false;
		}
		
		@Override
		public int available() {
			return 0;
		}
		
		@Override
		public void close() {
		}
		
		
		@Override
		public void mark(int length) {

		}
		
		@Override
		public boolean markSupported() {
			return false;
		}
		
		@Override
		public int read() {
			return 0;
		}
		
		@Override
		public int read(byte[] b) {
			return 0;
		}
		
		@Override
		public void reset() {
		}
		
		@Override
		public long skip(long arg0) {
			return 0L;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int result = 0;
			if ( ( bytesRead == limit ) || ( endOfData ) )
				return -1;
		
			int next = length;
		
			if ( ( bytesRead + length ) > limit )
				next = limit - bytesRead;
			 
			try {
				if ( ! chunked ) {
					result = readFromBuffer (buffer, offset, next );
				} else {
					result = readBlock(buffer, offset, length, next);
					if ( 0 == result ) 
						return -1;
				}
			} catch (Exception e) { throw new IOException(e); }
			
			bytesRead += result;
			return result;
		}

	}
	
	/**
	 * getBytesRead returns the number of bytes read through the result stream.
	 */
	@Override
	public int getBytesRead() {
		return bytesRead;
	}
	
    /**
     * Method sendOpenRequest sends the user and password of the given options
     * to the server.
     * 
     * @param options identifies the settings being applied
     */
	@Override
	public void sendOpenRequest(ConnectionOptions options )
				throws SQLException
    {
		releaseResult();
        super.connection.writeBytes(TypeSignatures.SASL_PLAIN_START.length, TypeSignatures.SASL_PLAIN_START);
        char[] user 	= options.getUser();
        char[] password 	= options.getPassword();
        
        int lengthRequired 	= ( user.length + password.length ) * super.session.session.maxBytesPerChar + 2;
        
        if ( buffer.length < lengthRequired ) {
			lengthRequired = (lengthRequired + 32) & ~0xF;
			buffer = new byte[lengthRequired];
		}
        buffer[0] = 0;
        int offset = 1;

        try {
            offset += super.session.session.encoder.encode(user,0,user.length, buffer, offset);
            buffer[offset++] = 0;

            offset += super.session.session.encoder.encode(password, 0, password.length, buffer, offset);
        } catch (Exception e) {
        	
			throw super.session.session.errorFactory.createException(e);
		}
        super.connection.writeInt(offset);
        super.connection.writeBytes(offset, buffer);
       	super.connection.flush();
    }

	/**
	 * Sends a prebuilt request to the server.
	 * @param requestBody
	 * @param bufferLength
	 * @throws SQLException
	 */
	public void sendBytes(byte[] requestBody, int bufferLength, byte[] buffer) throws SQLException {
		releaseResult();
        super.connection.writeBytes(requestBody.length, requestBody);
        super.connection.writeInt(bufferLength);
        super.connection.writeBytes(bufferLength, buffer);
       	super.connection.flush();
	}	
	
	@Override
	public boolean isOpen() throws SQLException {
		byte tag;
		try {
			tag = response.readByte();
			int length = response.readInt();
			if ( 0 < length ) {
				response.skipBytes(length);
				return false;
			}
		} catch (Exception e) {
			// A read that timed out may still be answered; a failed connection never will.
			if (e.getCause() instanceof IOException && !(e.getCause() instanceof SocketTimeoutException))
				throw super.session.session.errorFactory.createException(e);
			return false;
		}
		return 5 == tag;
	}
	
	public int readInt() throws SQLException {
		int result = response.readInt();
		rewind();
		return result;
	}
	
	public byte readByte() throws SQLException {
		return response.readByte();
	}
	
	/**
 	 * Sends the request and stores the handle returned by the server as the
 	 * statement handle.
 	 */
	 @Override
	 public void openSession() throws SQLException {
		 byte[] requestBody = buffer;
		 buffer[0] = 0xC;
		 buffer[1] = 0;
		 buffer[2] = 1;
		 buffer[3] = 8;
		 buffer[4] = 0;
		 buffer[5] = 1;
		 buffer[6] = 0;
		 buffer[7] = 0;
		 buffer[8] = 0;
		 buffer[9] = 0;
		 buffer[10] = 0;
		 buffer[11] = 0;
		 
		 int requestLength = TypeSignatures.OPEN_SESSION_REQUEST.length + 4 + 12;
		 
		 super.connection.writeInt(requestLength);
		 super.connection.writeBytes(TypeSignatures.OPEN_SESSION_REQUEST.length, TypeSignatures.OPEN_SESSION_REQUEST);
		 super.connection.writeMessageHeader();
		 super.connection.writeBytes(12, requestBody);
		 super.connection.flush();

		 readResponse(TypeSignatures.OPEN_SESSION_RESPONSE);
		 readStatus((short) 1);
		 
		 if ( ( 8 == response.readByte() ) &&  2 == response.readShort() ) {
			 // Check for errors...
			 int error 		= response.readInt();
			 if ( ( 0 != error ) && ( 2 != error ) ) {
				 rewind();
				 throw super.session.session.errorFactory.createException(7001);
			 }
			 requestBody[3] = requestBody[0] = 12;
			 requestBody[1] = requestBody[4] = requestBody[7] = 0;
			 requestBody[2] = 3;
			 requestBody[5] = requestBody[8] = 1;
			 requestBody[6] = 11;
			 
			if ( ! response.expectBytes(requestBody, 9) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}

			// Get the length of the first handle field ... and save for the request.
			int length = response.readInt();
			ensureBuffer(13, length);
			requestBody = buffer;
			requestBody[9] 		= (byte) (length >> 24);
			requestBody[10] 	= (byte) (length >> 16);
			requestBody[11] 	= (byte) (length >> 8);
			requestBody[12] 	= (byte) length;
		   
			response.readBytes(requestBody, 13, length);
			int position = 13 + length;
			
			if ( ( 11 != response.readByte() ) || 
									( 2 != response.readShort() ) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}

			requestBody[position++] = 11;
			requestBody[position++] = 0;
			requestBody[position++] = 2;
	
			length = response.readInt();
			ensureBuffer(position + 4, length);
			requestBody = buffer;
			requestBody[position++] 	  		= (byte) (length >> 24);
			requestBody[position++]			= (byte) (length >> 16);
			requestBody[position++]			= (byte) (length >> 8);
			requestBody[position++]			= (byte) length;
			
			// Read in the value ...
			response.readBytes(requestBody, position, length);
			position += length;
			
			if ( ( 0 != response.readByte() ) || ( 0 != response.readByte() ) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			
			requestBody[position++] = 0;
			requestBody[position++] = 0;
			requestBody[2] = 1;
			super.connection.sessionHandle = new byte[position];
			System.arraycopy(requestBody, 0, super.connection.sessionHandle, 0, position);
			
			byte tag = response.readByte();
			
			if ( 13 == tag ) {
				if ( ( 4 != response.readShort() ) || 
						( 11 != response.readByte() ) ||
									( 11 != response.readByte() ) ||
										( 0 != response.readInt() ) || 
									( 0 != response.readByte() ) ||
											( 0 != response.readByte() ) ) {
					rewind();
					throw super.session.session.errorFactory.createException(7001);
				}
			} else if ( ( 0 != tag ) || ( 0 != response.readByte() ) ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
		} else {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
	}
	
	
	/**
	 * Read the status value from the response, and capture any error that may have occurred.
	 * @param tag
	 * @throws SQLException
	 */
	protected void readStatus(short tag) throws SQLException {
		
		String message = null; String state = null; int code = 0;
		
		if ( ( 12 != response.readByte() ) || 
									( tag != response.readShort() ) || 
										( 8 != response.readByte() ) ||
												( 1 != response.readShort() ) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);  // message status structure error
		}
		
		int error = response.readInt();
		
		byte type = response.readByte();
		while ( 0 != type ) {
			switch ( response.readShort() ) {
			case 3:
				state = response.readPrefixedString();
				if ( state.equals("08S01") )
					state = "01000";
				break;
			case 5:
				message = response.readPrefixedString();
				break;
			case 4:
				code = response.readInt();
				break;
			case 1:
			case 2:
				 response.skipValue(false, type);
				 break;
			default:
				break;
			}
			type = response.readByte();
		}
		
		if ( ( 3 == error ) || ( 4 == error ) ) {
			rewind();
			String[] replacements = new String[] {message};
			throw super.session.session.errorFactory.createException(
				6001, replacements,
				(null == state) ? "40003" : state,
					code);
		}
	}

	
	/**
	 * Checks a field length read from the current response and grows buffer so
	 * that the field, written at the given position, and the bytes that follow it fit.
	 * @param position
	 * @param length
	 * @throws SQLException
	 */
	private void ensureBuffer(int position, int length) throws SQLException {
		long required = (long) position + length + 32;
		if ( ( length < 0 ) || ( length > resetPosition ) || ( required > Integer.MAX_VALUE ) ) {
			rewind();
			throw super.session.session.errorFactory.createException(7001);
		}
		if ( required > buffer.length )
			buffer = Arrays.copyOf(buffer, (int) required);
	}

	/**
	 * Rewind/discard the current packet, by resetting the next position for reading 
	 * the next packet to the position it was last set to to.
	 */
	protected void rewind() throws SQLException {
		int currentPosition = response.wire.baseOffset;
		response.position = response.limit;

		// If the current position of the wire preceeds the "resetPosition" to which we want to set
		// it, now skip it to the given position.
		if ( currentPosition < resetPosition )
			response.skipBytes( resetPosition - currentPosition );
	}
	
	
	/**
	 * Write the trailing part of an execute request: an empty map field with the
	 * given id, that is, two string type tags and a zero count.
	 * @throws SQLException
	 */
	protected void writeEmptyMap(short fieldId) throws SQLException {
		
        super.connection.writeByte((byte) 13);
        super.connection.writeShort(fieldId);
		super.connection.writeByte((byte) 11);
		super.connection.writeByte((byte) 11);
		super.connection.writeInt(0);
	}
	
	/**
	 * Copies the given number of rows from the response into a buffered reader,
	 * which then becomes the current response.
	 * @param result
	 * @param rowCount
	 * @return the number of rows copied
	 * @throws SQLException
	 */
	@Override
	public int bufferRows(HiveStatement result, int rowCount) throws SQLException {
		byte[] rowBuffer = new byte[256];
		ResultInfo schema = super.session.resultSet;
		int numColumns = schema.getColumnCount();
		int valueLength = 0;
		int fieldId = 0;
		int valueType = 0;
		if ( 0 == rowCount ) {
			return 0;
		}
		HiveImplConnection hiveConnection = (HiveImplConnection) super.session.connection;
		BufferedPacketReader rows;
		if ( null == hiveConnection.spareReader ) {
			rows = new BufferedPacketReader(super.session.session, response.buffer.length);
		} else {
			rows = (BufferedPacketReader) hiveConnection.spareReader;
			hiveConnection.spareReader = null;
		}
		int rowsRead;
		try {
			rowsRead = rowCount;
			// Header expected at the start of every row
			long rowHeader = 0xf00010c00000000L | numColumns;
			for ( ; rowCount > 0; rowCount-- ) {
				if ( rowHeader != response.readLong() ) {
					rewind();
					throw super.session.session.errorFactory.createException(7001);
				}
				rows.output.writeLong(rowHeader);
				for ( int column = 1; column <= numColumns; column++ ) {
					switch ( ((ColumnType) schema.getColumn(column)).valueHandler.getTypeCode() ) {
						case 160:
							fieldId = 7;
							valueType = 11;
							valueLength = -1;
							break;
						case 161:
							fieldId = 4;
							valueType = 8;
							valueLength = 8;
							break;
						case 162:
							fieldId = 5;
							valueType = 10;
							valueLength = 12;
							break;
						case 163:
							fieldId = 3;
							valueType = 6;
							valueLength = 6;
							break;
						case 165:
							fieldId = 2;
							valueType = 3;
							valueLength = 5;
							break;
						case 167:
						case 166:
							fieldId = 6;
							valueType = 4;
							valueLength = 12;
							break;
						case 164:
							fieldId = 1;
							valueType = 2;
							valueLength = 5;
							break;
						case 168:
							fieldId = 7;
							valueType = 11;
							valueLength = -1;
							break;
						default:
							break;
					}
					if ( 12 != response.readByte() || fieldId != response.readShort() ) {
						rewind();
						throw super.session.session.errorFactory.createException(7001);
					}
					rowBuffer[0] = 12;
					rowBuffer[1] = (byte) (fieldId >> 8);
					rowBuffer[2] = (byte) fieldId;
					byte tag = response.readByte();
					rowBuffer[3] = tag;
					if ( valueType == tag ) {
						if ( 0 < valueLength ) {
							response.readBytes(rowBuffer, 4, valueLength);
							rows.output.write(rowBuffer, 0, valueLength + 4);
						} else {
							// Variable length value: copy its header, then the data in chunks
							short fieldNumber = response.readShort();
							rowBuffer[4] = (byte) (fieldNumber >> 8);
							rowBuffer[5] = (byte) fieldNumber;
							valueLength = response.readInt();
							rowBuffer[6] = (byte) (valueLength >> 24);
							rowBuffer[7] = (byte) (valueLength >> 16);
							rowBuffer[8] = (byte) (valueLength >> 8);
							rowBuffer[9] = (byte) valueLength;
							rows.output.write(rowBuffer, 0, 10);
							valueLength += 2;
							int chunk;
							for ( ; 0 < valueLength; valueLength -= chunk ) {
								chunk = valueLength < 256 ? valueLength : 256;
								response.readBytes(rowBuffer, 0, chunk);
								rows.output.write(rowBuffer, 0, chunk);
							}
						}
					} else {
						if ( 0 != tag ) {
							rewind();
							throw super.session.session.errorFactory.createException(7001);
						}
						// a null value: the value struct is empty, and the union's end follows
						rowBuffer[4] = response.readByte();
						rows.output.write(rowBuffer, 0, 5);
					}
				}
				StreamBuffer output = rows.output;
				output.putByte(output.getPosition(), response.readByte());
			}
			if ( 0 != response.readByte() || 0 != response.readByte() || 0 != response.readByte() ) {
				rewind();
				throw super.session.session.errorFactory.createException(7001);
			}
			rowBuffer[0] = 0;
			rowBuffer[1] = 0;
			rowBuffer[2] = 0;
			rows.output.write(rowBuffer, 0, 3);
		} catch (HiveUtilException e) {
			throw super.session.session.errorFactory.createException(6017, "HY000");
		}
		response = rows;
		return rowsRead;
	}
	
	/**
	 * Sends a request with the statement handle and the given number, and
	 * returns the string value of the response.
	 * @param infoType
	 * @return the string sent by the server
	 * @throws SQLException
	 */
	public String getInfo(int infoType) throws SQLException {
		releaseResult();
		int length = TypeSignatures.INFO_REQUEST.length + 4 + 1 + 2 +
			super.connection.sessionHandle.length + 1 + 2 + 4 + 1 + 1;
		pendingError = null;
		
		super.connection.writeInt(length);
		super.connection.writeBytes(TypeSignatures.INFO_REQUEST.length, TypeSignatures.INFO_REQUEST);
		super.connection.writeMessageHeader();
		super.connection.writeByte((byte) 12);
		super.connection.writeShort((short) 1);
		super.connection.writeBytes(super.connection.sessionHandle.length, super.connection.sessionHandle);
		super.connection.writeByte((byte) 8);
		super.connection.writeShort((short) 2);
		super.connection.writeInt(infoType);
		super.connection.writeByte((byte) 0);
		super.connection.writeByte((byte) 0);
		super.connection.flush();
		
		readResponse(TypeSignatures.INFO_RESPONSE);
		readStatus((short) 1);
		if ( 12 == response.readByte() && 2 == response.readShort() &&
				11 == response.readByte() && 1 == response.readShort() ) {
			int valueLength = response.readInt();
			String value = response.readString(valueLength);
			if ( 0 == response.readByte() && 0 == response.readByte() && 0 == response.readByte() )
				return value;
			throw super.session.session.errorFactory.createException(7001);
		}
		throw super.session.session.errorFactory.createException(7001);
	}

}
