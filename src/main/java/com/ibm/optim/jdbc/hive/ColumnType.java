/*
 * Turns the type signature of a result column into JDBC column metadata and a value accessor for
 * that column. The constructor tests the signature against the known signatures in a fixed order,
 * and the first match wins. The matching branch sets typeName, sqlType and any size, sign or case
 * attributes. It then builds the handler class chosen by conn.serverType and passes it this
 * ColumnType. The handler is built after that branch's fields are set but before initTypeInfo
 * runs, so it sees the names and types but not what initTypeInfo derives.
 */
package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1BinaryValue;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1BooleanValue;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1Column;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1Cursor;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1DoubleValue;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1Fetcher;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1IntValue;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1Metadata;
import com.ibm.optim.jdbc.hive.hiveServer1.HiveServer1Parameters;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2BooleanValue;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2ByteValue;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2Cursor;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2DoubleValue;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2FloatValue;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2IntValue;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2Metadata;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2Parameters;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveServer2Statement;
import com.ibm.optim.jdbc.hive.network.TypeSignatures;
import com.ibm.optim.jdbc.hivebase.ColumnInfo;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes a result column from its Hive type signature and provides a
 * concrete implementation of ValueAccessor to read a typed column value.
 *
 */
public class ColumnType extends ColumnInfo {
	private static String footprint = "$Revision: #6 $";
	
    /**
     * Assigned once by the constructor; callers then use it to read each row's value for this
     * column through readValue.
     */
    public ValueAccessor valueHandler;
       
    /**
     * Determine if 'n' bytes of 'actual' are equal to those in 'expected'   
     * @param actual
     * @param expected
     * @param n
     * @return true if the first n bytes of 'actual' and 'expected' are equal
     */
    private final boolean prefixEquals(byte[] actual, byte[] expected, int n) {
    	// Reads n bytes from both arrays, so each must hold at least signatureSize bytes or an
    	// ArrayIndexOutOfBoundsException is thrown. With n of 0 the loop never runs and the result
    	// is true.
    	for (int i = 0; i < n; i++) {
    		if (actual[i] != expected[i]) return false;    		
    	}
    	return true;    	
    }
    
	/**
	 * Fills the column description from the type signature and picks a value accessor by the
	 * connection's serverType. Every branch either assigns valueHandler or throws error 7002
	 * carrying columnIndex, so a constructed instance always has a handler.
	 */
	public ColumnType(int columnIndex, String columnName, byte[] typeSignature, int signatureSize, HiveStatement2 statement, int typeLen) throws SQLException {
        
		// The cast happens before any field is set, so a connection of another class fails with
		// ClassCastException and leaves nothing half built.
		HiveImplConnection conn = (HiveImplConnection) statement.connection;
		
		name = columnName;
		label = columnName;
        // Every column reports 1, which is ResultSetMetaData.columnNullable, whatever its type.
        nullable = 1;

		// The match uses only signatureSize bytes of each constant. When one constant's leading
		// bytes equal a shorter actual signature, the earlier branch in this chain takes it, so
		// reordering the branches can change the mapping.
		if (prefixEquals(typeSignature, TypeSignatures.STRING, signatureSize)) {
			typeName = "string";
            caseSensitive = true;
            length = Integer.MAX_VALUE;
            precision = Integer.MAX_VALUE;
            // The connection decides which JDBC type string columns report. Length and precision
            // are fixed at Integer.MAX_VALUE here and are not taken from typeLen.
            sqlType = conn.stringDescribeType;
            signed = false;
            // Only serverType 1 picks the server-1 class. Any other value, not just 2, falls
            // through to the server-2 class in this and the next several branches.
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1Metadata(statement, this);
            } else {
                valueHandler = new HiveServer2Metadata(statement, this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.INTEGER, signatureSize)) {
			typeName = "int";
            sqlType = Types.INTEGER;
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1IntValue(statement, this);
            } else {
                valueHandler = new HiveServer2IntValue(statement, this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.BIGINT, signatureSize)) {
			typeName = "bigint";
            sqlType = Types.BIGINT;
            if (1 == conn.serverType) {
                valueHandler = new HiveServer1Cursor(statement,this);
            } else {
                valueHandler = new HiveServer2Cursor(statement,this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.SMALLINT, signatureSize)) {
			typeName = "smallint";
            sqlType = Types.SMALLINT;
            if (1 == conn.serverType) {
            	// Smallint and tinyint share HiveServer1Parameters on server type 1. On other
            	// server types they differ: HiveServer2Parameters for smallint,
            	// HiveServer2ByteValue for tinyint.
            	valueHandler = new HiveServer1Parameters(statement,this);
            } else {
                valueHandler = new HiveServer2Parameters(statement,this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.BOOLEAN, signatureSize)) {
			typeName = "boolean";
            sqlType = Types.BOOLEAN;
            signed = false;
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1BooleanValue(statement,this);
            } else {
            	valueHandler = new HiveServer2BooleanValue(statement,this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.TINYINT, signatureSize)) {
			typeName = "tinyint";
            sqlType = Types.TINYINT;
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1Parameters(statement,this);
            } else {
            	valueHandler = new HiveServer2ByteValue(statement,this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.DOUBLE, signatureSize)) {
			typeName = "double";
            sqlType = Types.DOUBLE;
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1DoubleValue(statement,this);
            } else {
            	valueHandler = new HiveServer2DoubleValue(statement,this);
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.FLOAT, signatureSize)) {
			typeName = "float";
            // Float is reported as Types.REAL, the JDBC single-precision type, and double as
            // Types.DOUBLE.
            sqlType = Types.REAL;
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1Column(statement,this);
            } else {
            	valueHandler = new HiveServer2FloatValue(statement,this);
            }
    	} else if (prefixEquals(typeSignature, TypeSignatures.TIMESTAMP, signatureSize)) {
    		typeName = "timestamp";
        	sqlType = Types.TIMESTAMP;
        	signed = false;
            if (1 == conn.serverType) {
            	valueHandler = new HiveServer1Fetcher(statement,this);
            } else {
                valueHandler = new HiveServer2Statement(statement,this);
            }
    	} else if (prefixEquals(typeSignature, TypeSignatures.BINARY, signatureSize)) {
    		typeName = "binary";
            length = Integer.MAX_VALUE;
            precision = Integer.MAX_VALUE;
    		sqlType = Types.VARBINARY;
    		signed = false;
    		// Binary has a handler only on server type 1. On any other server type, construction
    		// fails with error 7002 after the metadata fields are already set.
    		if (1 == conn.serverType) {
            	valueHandler = new HiveServer1BinaryValue(statement,this);
            } 
            else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.VARCHAR, signatureSize)) {
    		typeName = "varchar";
        	sqlType = Types.VARCHAR;
        	caseSensitive = true;
        	// VARCHAR and CHAR are the only branches that use typeLen, taking it as both length
        	// and precision. For example, a typeLen of 20 reports 20 for both.
        	length = typeLen;
        	precision = typeLen;
        	signed = false;
        	// These types test for 2 explicitly, so a serverType of 1 or any other value ends in
        	// error 7002.
        	if (2 == conn.serverType) {
            	valueHandler = new HiveServer2Metadata(statement, this);
            } else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }
		} else if (prefixEquals(typeSignature, TypeSignatures.CHAR, signatureSize)) {
    		typeName = "char";
        	sqlType = Types.CHAR;
        	caseSensitive = true;
        	length = typeLen;
        	precision = typeLen;
        	signed = false;
        	if (2 == conn.serverType) {
            	valueHandler = new HiveServer2Metadata(statement, this);
            } else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }
        } else if (prefixEquals(typeSignature, TypeSignatures.DECIMAL, signatureSize)) {
        	typeName = "decimal";
            sqlType = Types.DECIMAL;
            // Decimal precision is always 38; typeLen is ignored.
            precision = 38;
            if (2 == conn.serverType) {
            	valueHandler = new HiveServer2Metadata(statement, this);
            } else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }
        } else if (prefixEquals(typeSignature, TypeSignatures.DATE, signatureSize)) {
        	typeName = "date";
            sqlType = Types.DATE;
            if (2 == conn.serverType) {
            	valueHandler = new HiveServer2Metadata(statement, this);
            } else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }
        } else if (prefixEquals(typeSignature, TypeSignatures.NULL, signatureSize)) {
        	typeName = "null";
        	sqlType = Types.NULL;
        	signed = false;
        	if (2 == conn.serverType) {
            	valueHandler = new HiveServer2Metadata(statement, this);
            } else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }        
    	} else if (prefixEquals(typeSignature, TypeSignatures.VOID_NULL, signatureSize)) {
        	// VOID_NULL and NULL both map to Types.NULL. VOID_NULL is accepted only on server type
        	// 1 and NULL only on server type 2.
        	typeName = "void";
        	sqlType = Types.NULL;
        	signed = false;
        	if (1 == conn.serverType) {
            	valueHandler = new HiveServer1Metadata(statement, this);
            } else {
                throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
            }             
    	} else {
    		// An unknown signature is reported with the column index as the message argument. For
    		// example, columnIndex 3 is passed as the string "3".
    		throw conn.exceptions.createException(7002,new String[] {columnIndex + ""});
		}
		
        // Reached only when a branch set a handler, so type details are derived from the final
        // sqlType just once.
        initTypeInfo(sqlType);
	}
}
