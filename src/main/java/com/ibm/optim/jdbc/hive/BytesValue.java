package com.ibm.optim.jdbc.hive;

import com.ibm.optim.hiveutil.ValueFormat;
import com.ibm.optim.jdbc.hive.network.TypeSignatures;
import com.ibm.optim.jdbc.hivebase.ByteArrayValue;
import com.ibm.optim.jdbc.hivebase.ConversionOptions;

import java.sql.SQLException;

/**
 * A base class for primitive type value accessors which derive from byte strings   
 *
 */
public  abstract class BytesValue extends ByteArrayValue implements ValueAccessor {
	
	private static String footprint = "$Revision: #1 $";
    
    protected HiveBaseProtocol decoder;
    
    // Reusable object to hold a cell value
    protected RawValue raw;

    // Reusable buffer to convert bytes to characters    
    protected char[] charBuffer;
    
	public static int charBufferGrowth = 16;
    
	protected ValueFormat format;
	
    /**
     * Both constructors seed raw with the inherited data and length so it holds state before the
     * first readValue. They differ only in where the decoder comes from.
     */
    public BytesValue(HiveStatement2 statement, int type, int sqlType) {
        super(statement.connection.context, type, sqlType);
        raw = new RawValue();
        raw.data = data;
        raw.length = length;
        decoder = statement.serverImpl;
    }    
    
    public BytesValue(HiveImplConnection conn, int type, int sqlType) {
        super(conn.context, type, sqlType);
        raw = new RawValue();
        raw.data = data;
        raw.length = length;
        decoder = conn.protocol;
    }
    
    /**
     * Determines if the bytes in 'expected' exactly match
     * the bytes of the current value
     * @param expected
     * @return true if bytes in 'expected' exactly match the bytes of the current value 
     */
    protected boolean matchesBytes(byte[] expected) {
	final int n = expected.length;
    // The length check comes first, so the byte loop never reads past either array.
    if (n != length) return false;
    for (int i = n-1; i >= 0; i--) {
    	if (expected[i] != data[i]) return false;
    }	    
    return true;
    }
    
	@Override
	public String getString(int maxLength,ConversionOptions opts) throws SQLException {     
        
        if (isNull) return null;
        
    	// The buffer is sized from the array length, which covers length, and is reused across
    	// calls. new String copies from it.
    	final byte[] v = data;   
    	char[] ch = charBuffer;
       
        if (null == ch) {
        	// Make a char buffer big enough to hold this value  
            ch = charBuffer = new char[v.length];
        } else if (ch.length < v.length) {
        	// Make a new char buffer with some spare capacity 
            ch = charBuffer = new char[v.length + charBufferGrowth];
        }
        
        final int n = length;
        for (int i = 0; i < n; i++) {
        	ch[i] = (char) v[i];
        }
            
        // Convert the bytes to character
		return new String(ch,0, n);
	}
    
    /**
     * Reads the data of a primitive value for a row
     * 
     * @param remaining the bytes left in the row
     * @param lastColumn
     * @return the bytes left in the row after this value and its tab, or 0 for the last column
     * @throws SQLException
     *       
     * The caller will need to save the bytes which describe the
     * value before making subsequent calls to readValue because
     * the data array is overwritten by decoder on a subsequent
     * call to readValue.
     */ 
    @Override
    public int readValue(int remaining,boolean lastColumn) throws SQLException {
    	
    	// This object is used by all the calls of a cursor. 
    	// The data array and other attributes of the value may change as rows are fetched
        RawValue v = raw;
        
        int offset = 0;
        if (lastColumn) {
            decoder.readLastField(v,remaining); 
        } else {
            // Offset example: remaining 7 with readField returning 4 gives 7 - 5 = 2. A readField
            // result of remaining - 1 gives 0.
            offset = remaining - (decoder.readField(v,remaining) + 1);
        }
    	
        // Copy back from raw because the decoder may replace its data array, and the previous
        // contents are not kept.
        data = v.data;
    	length = v.length;
        // Only a 4-byte value can be null: it is null when its bytes equal the marker, with type
        // code 159 using the boolean marker. A value of any other length is never null.
        if (4 == length) {
        	if (159 == typeCode) {
	        	isNull = matchesBytes(TypeSignatures.NULL_BOOLEAN_MARKER);
	        } else {
	        	isNull = matchesBytes(TypeSignatures.NULL_MARKER); 
	        }
        } else {
            isNull = false;
        }

        return offset;
    }
}
