package com.ibm.optim.jdbc.hive.buffered;

import com.ibm.optim.hiveutil.HiveUtilException;
import com.ibm.optim.hiveutil.StreamBuffer;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hive.network.NetworkClient;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Packet reader that reads the server's response through a stream buffer.
 */
public class BufferedPacketReader extends PacketReader {

	/**
	 * Create a reader for reading from the wire.
	 * 
	 * @param inputWire the network connection
	 * @param minSize the minimum size for the receiving buffer (at least 4096 is used)
	 */
	public BufferedPacketReader(NetworkClient inputWire, int minSize) {
		wire = inputWire;
		output = new StreamBuffer( );

		charCount = 1;
		buffer = new byte[4096>minSize? 4096: minSize];
	}

	@Override
	public void reset()
	{
			try {
				limit = 0;
				position = 0;
				output.reset(true);
				wire.hiveConnection.spareReader = this;
				input = null;
			} catch (HiveUtilException e) {

			} 
		
	}
	
	public StreamBuffer output;
	
	@Override
	public void ensureAvailable(int requestedSize) throws SQLException
	{
		int shifted = limit - position;

		if (shifted > 0) {
			System.arraycopy(buffer, position, buffer, 0, shifted);
			limit = shifted;
			position = 0;
			requestedSize -= shifted;
		}
		else
		{
			limit = 0;
			position = 0;
		}
		if (null == input)
		{
			try {
				input = output.getInputStream();
				input.mark(Integer.MAX_VALUE);
			} catch (Exception e) {  
			}
		}		
		while (requestedSize > 0) {
			try {
				final int result = input.read(buffer, limit, buffer.length - limit);
				// The end of the buffered bytes, or a full buffer, can never give the rest.
				if (result <= 0) throw wire.errorFactory.createException(6017, "HY000");

				requestedSize -= result;
				limit += result;

				wire.totalBytesRead += result;
			}
			catch (IOException e) {
				throw wire.errorFactory.createException(6017, "HY000");
			}
		}
	}


}
