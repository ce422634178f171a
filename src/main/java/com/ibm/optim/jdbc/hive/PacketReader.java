package com.ibm.optim.jdbc.hive;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads big-endian numbers, strings and raw bytes from a buffer of
 * data received from the server.
 * 
 *
 */
public abstract class PacketReader {
    
	public static String footprint = "$Revision: #4 $";
	
	public com.ibm.optim.jdbc.hive.network.NetworkClient wire;

    protected InputStream input = null;
    
    public byte[] buffer;

    // where to read the next bytes from
    public int position;
    
    // how much data is in the buffer
    public int limit;
    
    // Assists in converting raw bytes to String
    protected char[] charBuffer;
    
    public int charCount;       
    
    public static boolean strictMode = false;
    
    public static boolean compactMode = false;
    
    /**
     * Called if there are insufficient bytes in 'buffer' to satisfy
     * a call to read one or more bytes using a method like readInt()
     * @param x
     * @throws SQLException
     */
    public void ensureAvailable(int x) throws SQLException {
    }

    /**
     * Gets the next byte from the server presumed to be in this.buffer
     * @return a byte
     * @throws SQLException 
     */
    public byte readByte() throws SQLException {
        int n = limit - position;
        if (n < 1) {
            ensureAvailable(1);
        }
        
        return buffer[position++];
    }
    
    /**
     * Get the next 2 bytes from the server as an sql_short    
     * @return
     * @throws SQLException
     */
    public short readShort() throws SQLException {
        int pos = position;
        int n = limit - pos;
        byte[] b = buffer;
        
        if (n < 2) {
            ensureAvailable(2);
            // position is re-read because ensureAvailable may move it.
            pos = position;
        }
        position += 2;
        // Big-endian: bytes 0x80 0x01 give 0x8001, which the cast makes -32767.
        return (short) (((b[pos]<<8)& 0xff00) | b[pos + 1]&0xff);
    }
    
	/**
     * Gets the next 4 bytes from the server as an sql_int
     * @return
     * @throws SQLException
     */
    public int readInt() throws SQLException {
        int pos = position;
        int n = limit - pos;
        byte[] b = buffer;

        if (n < 4) {
            ensureAvailable(4);
            pos = position;
        }
        
        position += 4;
        // The top byte needs no mask since its sign bits shift out. Bytes FF FF FF FE give -2.
        return (b[pos] << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2]& 0xff) << 8) | (b[pos + 3] & 0xff);        
    }
    
    public long readLong() throws SQLException {
        int pos = position;
        int n = limit - pos;
        byte[] b = buffer;
        
        if (n < 8) {
            ensureAvailable(8);
            pos = position;
        }
        position += 8;
        // Same layout over 8 bytes, high byte first. Only the lower seven are masked.
        return ((long)b[pos]<<56) | (((long)b[pos+1]& 0xff)<<48) | (((long)b[pos+2]& 0xff)<<40) | (((long)b[pos+3]& 0xff)<<32) |
                (((long)b[pos+4]& 0xff)<<24) | (((long)b[pos+5]& 0xff)<<16) | (((long)b[pos+6]& 0xff)<<8) | ((long)b[pos+7]& 0xff);
    }

    /**
     * Consumes bytes in the input stream and returns true if all n bytes
     * exactly match the bytes in array expected, otherwise false
     * @param expected
     * @param n
     * @return
     * @throws SQLException
     */
    public boolean expectBytes(byte[] expected, int n) throws SQLException {
	    // On a mismatch position is left unchanged, so the bytes can still be read another way.
	    // Only a full match consumes n.
	    byte[] b = buffer;
        int pos = position;
        
        int k = limit - pos;
        if (k < n) {
            ensureAvailable(n);
            pos = position;
        }
        for (k = 0; k < n; k++) {
            if (expected[k] != b[pos+k]) {
                return false;
            }
        }
        
        position += n;
    	return true;
    }
    
    /**
     * Reads a length-prefixed string from the server.
     * The number of bytes of the value is represented by the first 4
     * bytes, the high byte first.
     * @return string v
     * @throws SQLException
     */
    public String readPrefixedString() throws SQLException {
        byte[] buf = buffer;
        int pos = position;

        int avail = limit - pos;
        if (avail < 4)  {
            ensureAvailable(4);
            pos = position;
        }

        // Masking each shifted byte makes 00 00 01 00 read as 256. A length with the top bit set
        // comes out negative and readString rejects it.
        int rawlen = ((buf[pos] << 24)&0xff000000) | ((buf[pos+1] << 16)&0xff0000) | ((buf[pos+2] << 8)&0xff00) | (buf[pos+3]&0xff);

        position += 4;

        return readString(rawlen);
    }
    
    /**
     * Reads a string of rawlen bytes from the server, converting it in
     * chunks when it does not fit in the bytes remaining in the buffer.
     * 
     * @param rawlen
     * @return
     * @throws SQLException
     */
    public String readString(final int rawlen) throws SQLException {

        // Rejected before any byte of the string is consumed.
        if (rawlen < 0) {
            throw new SQLException("Invalid string length received from the server: " + rawlen);
        }

        byte[] b = buffer;
        int avail = limit - position; // number of bytes remaining in buffer

        int chlen;

        String v;
        
        try {
            // Three paths: the whole string already buffered, a string shorter than the buffer
            // that needs one refill, or one at least as long as the buffer that is read over
            // several refills.
            if (rawlen <= avail)  { // string is in the buffer
                v = wire.decoder.decode(b, position, rawlen);
                position += rawlen;	
            }
            else if (rawlen < b.length)  {
                // A string that won't fit in the remaining space, but
                // is less than the buffer size. 
                wire.converter.reset();
               
                char[] cb = new char[rawlen];
    
                // chars converted from previous bytes
                int totalch = 0;
    
                // The converter is reset first so state from an earlier string is not carried in.
                // Only the final convert passes true.
                chlen = wire.converter.convert(b, position, avail, cb, totalch, rawlen, false);
                // First part of the couple chunks
                totalch += chlen;
    
                // Remaining bytes to convert
                int n = rawlen - avail;
                position += avail;
                
                // Put more bytes into the buffer from the input stream
                this.ensureAvailable(n);
    
                // Convert the remainder and append to the chars from the first part
                int m = wire.converter.convert(b, position, n, cb, totalch, n, true);
    
                totalch += m;
    
                v = new String(cb,0,totalch);
    
                position += n;
            } 
            else  {   // Bigger than the buffer
    
                // The number of chars from preceding couple bytes
                int totalch = 0;
    
                // Need to convert a string that spans multiple reads
    
                // See if the charBuffer needs to be made larger
                if (null == this.charBuffer || this.charBuffer.length < rawlen) {
                    // round the length up to the next multiple of 1 K
                    this.charBuffer = new char[rawlen + 1024 & 0x7ffffc00];
                }
                
                // remaining number of bytes to convert
                int remaining = rawlen;
                wire.converter.reset();
                while (remaining > 0) {
    
                    avail = limit - position;
                    if (remaining > avail) {
    
                        // Remaining in the string is longer than remaining in the packet
                        chlen = wire.converter.convert(b, position, avail, charBuffer, totalch, avail, false);
                        totalch += chlen;
                        remaining -= avail;
                        position = limit;
                       	int incre;
                       	// Each refill asks for the rest of the string or one full buffer,
                       	// whichever is smaller.
                       	if (remaining < b.length) {
                      		incre = remaining;
                       	} else  {
                       		incre = b.length;
                       	}
                       	ensureAvailable(incre);
                    } else {
                        // Buffer contains completion of the string 
                        chlen = wire.converter.convert(b, position, remaining, charBuffer, totalch, remaining, true);
                        totalch += chlen;
                        position += remaining;
                        remaining = 0;
                    }
                }
                // new String copies the chars, so later reuse of charBuffer does not change v. Its
                // size is (rawlen + 1024) & 0x7ffffc00 since + binds tighter than &: rawlen 3000
                // gives 3072, and an exact 2048 also gives 3072.
                v = new String(charBuffer, 0, totalch);
            }  
        } catch (com.ibm.optim.hiveutil.ConversionException e) {
            // Conversion errors reach the caller as SQLException through wire.exceptions.
            throw wire.errorFactory.createException(e);
        }
        return v;
    }
    
    /**
     * Reads a specified number of bytes from the network buffer and populates
     * an array parameter.
     * @param dst The array to populate
     * @param off The offset in the array
     * @param space How many bytes to read
     * @return How many bytes read
     * @throws SQLException
     */
    public int readBytes(byte[] dst, int off, int space) throws SQLException {
        if (limit - position < space) 
        {
            ensureAvailable(space);
        }
        
        // System.arraycopy reads space bytes from position, so after ensureAvailable position +
        // space must fit in buffer. A space larger than buffer.length cannot be satisfied.
        System.arraycopy(buffer,position,dst,off,space);
        
        position += space;
    	
        return space;
    }
    
    /**
     * Read a double expecting it as 8 bytes from the server. 
     * see: Double.longBitsToDouble(value);
     * 
     * @return
     * 
     */
    public double readDouble() throws SQLException { 
    	
    	byte[] buf = buffer;
        int pos = position;

        int avail = limit - pos;
        if (avail < 8)  {
            ensureAvailable(8);
            pos = position;
        }

        long bits = ((long)buf[pos] << 56) |
         			(((long)buf[pos+1] & 0xff) << 48) |
        			(((long)buf[pos+2] & 0xff) << 40) |
        			(((long)buf[pos+3] & 0xff) << 32) |
        			(((long)buf[pos+4] & 0xff) << 24) |
        			(((long)buf[pos+5] & 0xff) << 16) |
        			(((long)buf[pos+6] & 0xff) << 8)  |
        			((long)buf[pos+7] & 0xff);
        
        position += 8;

        // Same byte order as readLong. Bytes 3F F0 00 00 00 00 00 00 give 1.0.
        return Double.longBitsToDouble(bits); 
    }
    /**
     * Read the expected result from the server with the first four bytes of
     * a length-prefixed value. The length of the value in bytes is represented
     * by 4 bytes, the high byte first.
     */
    public int readLengthPrefixedBytes(byte[] buf) throws SQLException {

        byte[] b = buffer;
        int pos = position;
        
        int avail = limit - pos;
        if (avail < 4) {
            ensureAvailable(4);
            pos = position;
        }

        int rawlen = ((b[pos] << 24)&0xff000000) | ((b[pos+1] << 16)&0xff0000) | ((b[pos+2] << 8)&0xff00) | (b[pos+3]&0xff);

        // Checked before position moves, so on this error the prefix is not consumed. Bytes of buf
        // past rawlen are left as they were.
        if (rawlen < 0 || rawlen > buf.length) {
            throw new SQLException("Invalid value length received from the server: " + rawlen);
        }

        position += 4;
        
        avail = limit - position;
        if (avail < rawlen) {
            ensureAvailable(rawlen);
        }
        
        System.arraycopy(b, position, buf, 0, rawlen);
        
        position += rawlen;

        return rawlen;
    }
    
    /**
     * Skips over and discards n bytes of data, requesting more data
     * whenever the buffer runs out.
	 * @throws SQLException 
     **/
    public void skipBytes(int count) throws SQLException {

        // Strict less-than: a skip that uses up exactly the buffered bytes takes the loop, whose
        // else branch finishes it without a refill.
        if (count < (limit - position)) {
            position += count;
            return;
        }
        
        int needed = count;
        
        while (needed > 0) {
            // deal remaining bytes in byte buffer
            int remain = limit - position;

            if (needed > remain) {
            	needed -= remain;

            	position += remain;
            	int incre;
                if (needed < buffer.length) {
                	incre = needed;
                } else  {
                	incre = buffer.length;
                }
                // Each refill asks for at most one buffer's worth of the remaining count.
                ensureAvailable(incre);
            } else {
            	position += needed;
            	needed = 0;
            }
        }
        return;
    }
    
    /**
     * Skip the encoded value according to the specified type
     * 
     * @param firstValue
     * @param type
     * @return false for type 0, otherwise true
     * @throws SQLException
     */
    public boolean skipValue(boolean firstValue, int type) throws SQLException {
    	
    	boolean rc = true;
    	int avail = limit - position;
        
        // Except for the first value, 2 header bytes precede the data and are skipped here. Array
        // elements pass true and have none.
        if (!firstValue) {
        	if (avail < 2) {
        		ensureAvailable(2);
        	}

        	position += 2;
        	avail = limit - position;
        }

        // Type codes not listed below skip nothing past the header and still return true.
        switch (type) {
	        case 0:
	        	// No data. Just the header.
	        	rc = false;
	        	break;
	        case 2: 
	        case 3: 
	        	// 1-byte values
	        	if (avail < 1) {
	        		ensureAvailable(1);
	        	}	    
	        	position += 1;
	        	break;
	        case 4:
	        case 9:
	        case 10:
	        	// 8-byte values
	        	if (avail < 8) {
	        		ensureAvailable(8);
	        	}
	        	position += 8;
	        	break;
	        case 6:
	        	// 2-byte values
	        	if (avail < 2) {
	        		ensureAvailable(2);
	        	}
	        	position += 2;
	        	break;
	        case 8: 
	        	// 4-byte values
	        	if (avail < 4) {
	        		ensureAvailable(4);
	        	}	    
	        	position += 4;
	        	break;
	        case 11: 
	        	// Skip a 4-byte length prefix, then skip through these bytes  
	        	if (avail < 4) {
	        		ensureAvailable(4);
	        	}
	        	int n = (buffer[position] << 24)|
	        			((buffer[position+1] & 0xff) << 16)|
	        			((buffer[position+2] & 0xff) << 8)|
	        			(buffer[position+3] & 0xff);
	        	// A negative length is rejected before position moves past the prefix.
	        	if (n < 0) {
	        		throw new SQLException("Invalid value length received from the server: " + n);
	        	}
	        	position += 4;
	        	// Long values are skipped chunk by chunk, each refill asking for at most
	        	// buffer.length bytes.
	        	for (int chunk = limit - position; chunk < n; chunk = limit) {
	        		position = limit;
	        		n -= chunk;
	        		ensureAvailable(buffer.length < n ? buffer.length : n);
	        	}
	        	position += n;
	        	rc = true;
	        	break;
	        case 12: 
	        	// Nested values, each with a header, until one of type 0
	            while (skipValue(false,readByte())) {	        
	            }
	        	break;
	        case 15:    
	        	// Element type byte and 4-byte element count, then the elements
	        	if (avail < 5) {
	        		ensureAvailable(5);
	        	}
	        	
	        	// The element type is one signed byte. The count is four bytes, high byte first,
	        	// and a count with the top bit set is negative, so no elements are skipped.
	        	int elementType = buffer[position]; 
	            final int length = ((buffer[position + 1] & 0xff) << 24) | 
	                               ((buffer[position + 2] & 0xff) << 16) | 
	                               ((buffer[position + 3] & 0xff) << 8) | 
	                               buffer[position + 4] & 0xff;
	        	
	            position += 5;
			 	      
	            // Now skip past 'length' elements of the array
	            for (int i = length; i-- > 0;) {
		            skipValue(true, elementType);
        		}
	        	break;
        }
        
    	return rc;
    }
    
    public void reset() {
    }
}
