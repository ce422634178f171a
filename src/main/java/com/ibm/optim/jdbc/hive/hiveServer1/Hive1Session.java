/*
 * Runs a request/reply exchange over the NetworkClient's writer (super.connection) and reader
 * (super.response). Each request writes a message name, a header, its fields and a zero
 * terminator, then flushes. expectStatus checks the reply header before the body is parsed, and
 * drainResponse checks that nothing is left over afterwards. Errors found in a reply are parked in
 * pendingError and thrown only once the reply has been read, so the reader stays aligned for the
 * next request. Rows come in batches from fetchResults and are then read, skipped, copied into a
 * buffered reader or streamed straight out of the response buffer.
 */
package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.hiveutil.HiveUtilException;
import com.ibm.optim.hiveutil.StreamBuffer;
import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveBaseProtocol;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hive.RawValue;
import com.ibm.optim.jdbc.hive.buffered.BufferedPacketReader;
import com.ibm.optim.jdbc.hive.network.MessageNames;
import com.ibm.optim.jdbc.hive.network.NetworkClient;
import com.ibm.optim.jdbc.hive.network.NetworkPacketReader;
import com.ibm.optim.jdbc.hivebase.ColumnInfo;
import com.ibm.optim.jdbc.hivebase.ConnectionOptions;
import com.ibm.optim.jdbc.hivebase.ResultInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;

/*
  Protocol handler for HiveServer1: sends requests, parses their replies and reads row data.
*/
public class Hive1Session
  extends HiveBaseProtocol
{
  private static String revision = "$Revision: #3 $";
  /**
   * Error recorded while a reply is being parsed. Request methods clear it first and throw it only
   * after the whole reply is consumed, so a failure does not leave unread reply bytes in the
   * reader.
   */
  private SQLException pendingError;
  /**
   * Scratch space that fetchSchema fills with each column's type bytes. ColumnType then receives
   * these bytes together with the count actually read.
   */
  private byte[] buffer;
  /**
   * Value reader created on first use by describeTable or show and reused to parse their result
   * rows.
   */
  private HiveServer1Metadata reader;
    
  public Hive1Session(NetworkClient channel, HiveStatement2 session)
  {
    super.session = session;
    super.response = channel.getReader();
    super.connection = channel.getWriter();
    this.buffer = new byte[32];
  }
  
  /**
   * The outgoing reader is reset while super.response still refers to it, before the new reader
   * takes its place.
   */
  @Override
  public void setResponse(NetworkPacketReader newResponse)
  {
    super.response.reset();
    super.response = newResponse;
  }
  
  @Override
  public void closeOperation()
    throws SQLException
  {
    byte b = -1;
    this.pendingError = null;
    // Only servers reporting a level above 7 get a clean call; for lower levels this method sends
    // and reads nothing.
    if (super.session.session.serverLevel > 7)
    {
      releaseResult();
      super.connection.writeBytes(MessageNames.CLEAN_CALL.length, MessageNames.CLEAN_CALL);
      super.connection.writeMessageHeader();
      super.connection.writeByte((byte)0);
      super.connection.flush();
      if (2 == expectStatus(MessageNames.CLEAN_REPLY))
      {
        b = super.response.readByte();
        // an error struct precedes the end of the reply
        if (12 == b)
        {
          super.response.readShort();
          readError();
          b = super.response.readByte();
        }
      }
      // The next byte must be the reply terminator and the reader must be empty; anything else is
      // skipped and reported as error 7001.
      drainResponse(b);
      if (null != this.pendingError) {
        throw this.pendingError;
      }
    }
  }
  
  @Override
  public void discardRows(HiveStatement statement, int skipCount, int fetchSize, boolean fetchAll)
    throws SQLException
  {
    // With a zero charCount the rows are skipped here; otherwise the rest of the reply is drained
    // instead.
    if (super.response.charCount == 0)
    {
      while (skipCount > 0)
      {
        // i takes the old count, so only the last skipped row checks the terminator. For example,
        // skipCount 3 gives skipRows(false), skipRows(false), skipRows(true).
        int i = skipCount--;
        skipRows(i == 1);
      }
      while (fetchAll)
      {
        int k = fetchResults(fetchSize);
        // A full batch may have more behind it: fetchSize 100 returning 100 fetches again, while
        // returning 40 stops the loop after those 40 rows are skipped.
        fetchAll = k == fetchSize;
        while (k > 0)
        {
          int m = k--;
          skipRows(m == 1);
        }
      }
      super.response.wire.hiveConnection.firstCandidate = null;
    }
    else
    {
      // Reads the next field type from the wire and drains the rest. This fails with 7001 unless
      // the terminator comes next and no bytes remain.
      drainResponse(super.response.wire.readFieldType());
    }
  }
  
  @Override
  public void executeSql(String sql)
    throws SQLException
  {
    releaseResult();
    this.pendingError = null;
    super.connection.writeBytes(MessageNames.EXECUTE_CALL.length, MessageNames.EXECUTE_CALL);
    super.connection.writeMessageHeader();
    // The statement text goes out as string field 1 of the request.
    super.connection.writeStringField((short)1, sql);
    super.connection.writeByte((byte)0);
    super.connection.flush();
    byte b;
    if (2 == expectStatus(MessageNames.EXECUTE_REPLY))
    {
      b = super.response.readByte();
      // A struct in the reply body holds the server's error. readError records it, and the
      // terminator byte after it is read before draining.
      if (12 == b)
      {
        super.response.readShort();
        readError();
        b = super.response.readByte();
      }
    }
    else
    {
      b = super.response.readByte();
    }
    drainResponse(b);
    if (null != this.pendingError) {
      throw this.pendingError;
    }
  }
  
  @Override
  public void fetchSchema()
    throws SQLException
  {
    PacketReader in = super.response;
    releaseResult();
    this.pendingError = null;
    super.connection.writeBytes(MessageNames.GET_SCHEMA_CALL.length, MessageNames.GET_SCHEMA_CALL);
    super.connection.writeMessageHeader();
    super.connection.writeByte((byte)0);
    super.connection.flush();
    // expectStatus returns only for a matching status-2 reply and throws otherwise, so parsing
    // below starts at the reply body.
    short s = expectStatus(MessageNames.GET_SCHEMA_REPLY);
    boolean malformed = false;
    if (2 == s)
    {
      byte b1 = in.readByte();
      if (12 == b1)
      {
        // Skips the field id of the outer struct; a field of type 15 must follow, otherwise the
        // schema counts as malformed.
        in.skipBytes(2);
        if (15 == in.readByte())
        {
          in.skipBytes(2);
          byte b2 = in.readByte();
          // b2 is the element type and i the element count. Each element becomes column j in reply
          // order.
          int i = in.readInt();
          if (12 == b2)
          {
            super.session.resultSet = new ResultInfo();
            for (int j = 0; j < i; j++)
            {
              byte fieldType = in.readByte();
              // Each column struct must hold a type-11 name field and then a type-11 field with
              // the type bytes, optionally a third type-11 field that is skipped, and then the
              // terminator.
              if (11 == fieldType)
              {
                in.readShort();
                String name = in.readPrefixedString();
                fieldType = in.readByte();
                if (11 == fieldType)
                {
                  in.readShort();
                  int m = in.readLengthPrefixedBytes(this.buffer);
                  try
                  {
                    super.session.resultSet.addColumn(new ColumnType(j, name, this.buffer, m, super.session, Integer.MAX_VALUE));
                  }
                  catch (SQLException e)
                  {
                    // A column whose type is not accepted is recorded, and parsing continues so
                    // the reply is still fully consumed.
                    this.pendingError = e;
                  }
                  fieldType = in.readByte();
                  if (11 == fieldType)
                  {
                    in.skipValue(false, fieldType);
                    fieldType = in.readByte();
                  }
                  if (0 != fieldType) {
                    malformed = true;
                  }
                }
                else
                {
                  malformed = true;
                }
              }
              else
              {
                malformed = true;
              }
              // Remaining fields of this element are skipped up to its terminator so the next
              // element starts aligned. Once set, malformed stays true for the rest of the reply.
              if (malformed) {
                while (0 != fieldType)
                {
                  in.skipValue(false, fieldType);
                  fieldType = in.readByte();
                }
              }
            }
          }
          else
          {
            for (int j = 0; j < i; j++) {
              in.skipValue(true, b2);
            }
            malformed = true;
          }
        }
        else
        {
          malformed = true;
        }
        // Any field after the list inside the outer struct is unexpected. It is skipped and marks
        // the schema malformed.
        for (byte b2 = in.readByte(); 0 != b2; b2 = in.readByte())
        {
          malformed = true;
          in.skipValue(false, b2);
        }
      }
      else
      {
        in.skipValue(false, b1);
        malformed = true;
      }
    }
    drainResponse(in.readByte());
    // A recorded server or column error takes precedence over the generic 7001 for a malformed
    // schema.
    if (null != this.pendingError) {
      throw this.pendingError;
    }
    if (malformed) {
      throw super.session.session.errorFactory.createException(7001);
    }
  }
  
  @Override
  public int fetchResults(int count)
    throws SQLException
  {
    PacketReader in = super.response;
    releaseResult();
    this.pendingError = null;
    super.connection.writeBytes(MessageNames.FETCH_N_CALL.length, MessageNames.FETCH_N_CALL);
    super.connection.writeMessageHeader();
    // The number of rows wanted goes out as int field 1.
    super.connection.writeIntField((short)1, count);
    super.connection.writeByte((byte)0);
    super.connection.flush();
    short s = expectStatus(MessageNames.FETCH_N_REPLY);
    int i = 0;
    if (2 == s)
    {
      byte b = in.readByte();
      // Fields before the row list are skipped. If the reply has no list field, the method returns
      // 0.
      while (0 != b) {
        if (15 == b)
        {
          in.skipBytes(2);
          in.readByte();
          i = in.readInt();
          // An empty list must be followed directly by the terminator.
          if ((0 == i) && (0 != in.readByte())) {
            throw super.session.session.errorFactory.createException(7001);
          }
          // With rows present, the reader is left at the first row. The caller must consume every
          // row and then the one terminator byte after them, as describeTable and show do.
          break;
        }
        in.skipValue(false, b);
        b = in.readByte();
      }
    }
    if (null != this.pendingError) {
      throw this.pendingError;
    }
    return i;
  }
  
  @Override
  public int describeTable(String table, ArrayList<String> columnNames, ArrayList<String> columnTypes, ArrayList<String> columnComments, boolean formatted)
    throws SQLException
  {
    releaseResult();
    this.pendingError = null;
    if (null == this.reader) {
      this.reader = new HiveServer1Metadata(super.session, null);
    }
    executeSql((formatted ? "describe formatted " : "describe ") + table);
    // Integer.MAX_VALUE asks for every row of the describe output in one batch.
    int i = fetchResults(Integer.MAX_VALUE);
    for (int j = 0; j < i; j++)
    {
      int k = super.response.readInt();
      // Each row starts with an int. Each readValue call returns the int passed to the next call,
      // and only the last call, for the comment, passes true.
      int m = this.reader.readValue(k, false);
      // Values are read up to 1024 characters and trimmed. Names are always collected, but types
      // and comments only when their lists are non-null.
      columnNames.add(this.reader.getString(1024, super.session.connection.context).trim());
      m = this.reader.readValue(m, false);
      if (null != columnTypes) {
        columnTypes.add(this.reader.getString(1024, super.session.connection.context).trim());
      }
      this.reader.readValue(m, true);
      if (null != columnComments) {
        columnComments.add(this.reader.getString(1024, super.session.connection.context).trim());
      }
    }
    // Reads the terminator that fetchResults left after the last row; with no rows it was already
    // consumed there.
    if (i > 0) {
      super.response.readByte();
    }
    // Ends the describe operation on the server once its rows are read.
    closeOperation();
    return i;
  }
  
  @Override
  public int show(String what, ArrayList<String> results)
    throws SQLException
  {
    releaseResult();
    this.pendingError = null;
    if (null == this.reader) {
      this.reader = new HiveServer1Metadata(super.session, null);
    }
    executeSql("show " + what);
    int i = fetchResults(Integer.MAX_VALUE);
    for (int j = 0; j < i; j++)
    {
      int k = super.response.readInt();
      // Each show row holds one value, read up to 1023 characters and added untrimmed.
      this.reader.readValue(k, true);
      results.add(this.reader.getString(1023, super.session.connection.context));
    }
    if (i > 0) {
      super.response.readByte();
    }
    closeOperation();
    return i;
  }
  
  @Override
  public void setDatabase(String database)
    throws SQLException
  {
    executeSql("use " + database);
  }
  
  @Override
  public void closeStatement()
    throws SQLException
  {
    // Reads the reply to an execute request written earlier, then closes the operation. This
    // method writes no execute request itself.
    if (2 == expectStatus(MessageNames.EXECUTE_REPLY))
    {
      if (12 == super.response.readByte())
      {
        super.response.readShort();
        readError();
        super.response.readByte();
      }
    }
    else {
      super.response.readByte();
    }
    closeOperation();
  }
  
  @Override
  public void readRow(boolean checkEnd)
    throws SQLException
  {
    ResultInfo columns = super.session.resultSet;
    // i indexes the last column, whose handler gets true as its final argument.
    int i = columns.getColumnCount() - 1;
    ColumnInfo[] columnArray = columns.toArray();
    this.pendingError = null;
    int j = super.response.readInt();
    for (int k = 0; k < i; k++) {
      // Each column's handler reads its value and returns the int handed to the next column,
      // starting from the row's leading int.
      j = ((ColumnType)columnArray[k]).valueHandler.readValue(j, false);
    }
    ((ColumnType)columnArray[i]).valueHandler.readValue(j, true);
    // Only the last row of a batch is followed by the terminator byte, so callers pass checkEnd
    // just for that row.
    if ((checkEnd) && (0 != super.response.readByte())) {
      throw super.session.session.errorFactory.createException(7001);
    }
  }
  
  public void skipRows(boolean checkEnd)
    throws SQLException
  {
    // The row's leading int is its byte length, so the whole row is skipped without parsing its
    // columns.
    int i = super.response.readInt();
    this.pendingError = null;
    super.response.skipBytes(i);
    if ((checkEnd) && (0 != super.response.readByte())) {
      throw super.session.session.errorFactory.createException(7001);
    }
  }
  
  // reads the reply header: status 3 carries an error, status 2 must name the expected message
  private final short expectStatus(byte[] expectedName)
    throws SQLException
  {
    PacketReader in = super.response;
    // A wrong header value only records 7001. Parsing continues, and callers throw the error after
    // draining the reply.
    if (-32767 != in.readShort()) {
      this.pendingError = super.session.session.errorFactory.createException(7001);
    }
    short s = in.readShort();
    if (3 == s)
    {
      // Skips the name, whose length is read here, plus 4 more bytes, then reads the error body.
      in.skipBytes(in.readInt() + 4);
      readError();
    }
    else if (2 == s)
    {
      // The name length, the name bytes and the trailing int must all match, and that int must
      // equal the session's sequenceId.
      if ((expectedName.length == in.readInt()) && (in.expectBytes(expectedName, expectedName.length)) && (in.readInt() == super.session.session.sequenceId)) {
        return s;
      }
      this.pendingError = super.session.session.errorFactory.createException(7001);
    }
    throw this.pendingError;
  }
  
  public void drainResponse(byte fieldType)
    throws SQLException
  {
    PacketReader in = super.response;
    // Any field left before the terminator is skipped, so the reply is consumed, and then reported
    // as 7001.
    if (0 != fieldType)
    {
      do
      {
        in.skipValue(false, fieldType);
        fieldType = in.readByte();
      } while (0 != fieldType);
      throw super.session.session.errorFactory.createException(7001);
    }
    if (in.position != in.limit) {
      throw super.session.session.errorFactory.createException(7001);
    }
    // Marks the reader empty for the next reply.
    in.limit = 0;in.position = 0;
  }
  
  private final void readError()
    throws SQLException
  {
    String sqlState = "HY000";
    String message = null;
    int errorCode = 0;
    // Fields are read until a 0 type byte. Field id 1 is the message, 2 the error code and 3 the
    // SQL state, which defaults to HY000.
    for (byte b = super.response.readByte(); 0 != b; b = super.response.readByte()) {
      switch (super.response.readShort())
      {
      case 1: 
        message = super.response.readPrefixedString();
        break;
      case 2: 
        errorCode = super.response.readInt();
        break;
      case 3: 
        sqlState = super.response.readPrefixedString();
        // A server state of 08S01 is reported as 01000.
        if (sqlState.equals("08S01")) {
          sqlState = "01000";
        }
        break;
      }
    }
    String[] args = { message };
    // The error is stored as 6001 with the message as its argument and thrown by the caller once
    // the reply is drained.
    this.pendingError = super.session.session.errorFactory.createException(6001, args, sqlState, errorCode);
  }
  
  @Override
  public int readField(RawValue value, int maxLength)
    throws SQLException
  {
    PacketReader in = super.response;
    byte[] data = in.buffer;
    // a tab (9) ends the field
    for (int i = in.position; i < in.limit; i++) {
      if (data[i] == 9)
      {
        int k = i - in.position;
        if (k > value.data.length) {
          // The addition binds before the mask, so the size is rounded up to a multiple of
          // charBufferGrowth. With a growth of 256 and k 300, this gives 556 & ~255 = 512.
          value.data = new byte[k + BytesValue.charBufferGrowth & ~(BytesValue.charBufferGrowth - 1)];
        }
        System.arraycopy(data, in.position, value.data, 0, k);
        value.length = k;
        in.position = (i + 1);
        return k;
      }
    }
    int j = in.limit - in.position;
    // A refill asks for at most 4096 bytes, or maxLength if that is smaller.
    in.ensureAvailable(maxLength < 4096 ? maxLength : 4096);
    // The scan starts at j and copies from index 0, relying on the refill leaving the j unread
    // bytes at the start of the buffer.
    for (int k = j; k < in.limit; k++) {
      if (data[k] == 9)
      {
        if (k > value.data.length) {
          value.data = new byte[k + BytesValue.charBufferGrowth & ~(BytesValue.charBufferGrowth - 1)];
        }
        in.position = (k + 1);
        System.arraycopy(data, 0, value.data, 0, k);
        value.length = k;
        return k;
      }
    }
    // No tab after a refill means the field is not well formed.
    throw in.wire.errorFactory.createException(7001, "HY000");
  }
  
  /**
   * Set when a streamed read meets the tab ending its field. ResultStream then reports end of
   * stream until start clears it.
   */
  boolean endOfRow;
  
  /**
   * Copies up to length bytes, stopping at a tab, which is consumed but not copied. The buffer is
   * refilled only when empty. For example, with length 10 and the bytes 'a', 'b', tab buffered, it
   * copies 2, sets endOfRow and returns 2.
   */
  private final int readStreamChunk(byte[] dest, int offset, int length, int fillSize)
    throws SQLException
  {
    PacketReader in = super.response;
    byte[] data = in.buffer;
    int i = in.position;
    if (in.limit == i)
    {
      in.ensureAvailable(fillSize < length ? fillSize : length);
      i = in.position;
    }
    int available = in.limit - i;
    int j = length < available ? length : available;
    int k = j + i;
    for (int m = i; m < k; m++) {
      if (data[m] == 9)
      {
        int fieldLength = m - i;
        System.arraycopy(data, i, dest, offset, fieldLength);
        in.position = (m + 1);
        this.endOfRow = true;
        return fieldLength;
      }
    }
    System.arraycopy(data, i, dest, offset, j);
    in.position += j;
    return j;
  }
  
  @Override
  public int readLastField(RawValue value, int length)
    throws SQLException
  {
    // Reads exactly length bytes with no tab search. The array grows with the same rounding as
    // readField.
    byte[] bytes = value.data;
    if (length > bytes.length)
    {
      value.data = (bytes = new byte[length + BytesValue.charBufferGrowth & ~(BytesValue.charBufferGrowth - 1)]);
    }
    readFully(bytes, 0, length);
    value.length = length;
    return length;
  }
  
  /**
   * Copies exactly length bytes across as many refills as needed, each asking for at most a
   * buffer's worth. With 1000 bytes left, a 4096-byte buffer and length 6000, it copies 1000,
   * refills, copies 4096, refills and copies 904.
   */
  private final int readFully(byte[] dest, int offset, int length)
    throws SQLException
  {
    PacketReader in = super.response;
    byte[] data = in.buffer;
    if (in.limit == in.position) {
      in.ensureAvailable(length < data.length ? length : data.length);
    }
    if (length <= in.limit - in.position)
    {
      System.arraycopy(data, in.position, dest, offset, length);
      in.position += length;
    }
    else
    {
      int i = 0;
      int j;
      for (int k = length; k > 0;)
      {
        j = in.limit - in.position;
        if (k > j)
        {
          System.arraycopy(data, in.position, dest, offset + i, j);
          k -= j;
          i += j;
          in.position += j;
          in.ensureAvailable(k < data.length ? k : data.length);
        }
        else
        {
          System.arraycopy(data, in.position, dest, offset + i, k);
          i += k;
          in.position += k;
          k = 0;
        }
      }
    }
    return length;
  }
  
  /**
   * A single stream is shared and restarted by getStream and getClobStream, so only one field can
   * be streamed at a time.
   */
  ResultStream resultStream;
  /**
   * Counts bytes delivered since the last start and limits the stream to its length.
   */
  int bytesRead;
  
  @Override
  public ResultStream getStream(int length)
  {
    if (this.resultStream == null) {
      this.resultStream = new ResultStream();
    }
    // false makes the stream read exactly length bytes through readFully without looking for a
    // tab.
    this.resultStream.start(length, false);
    return this.resultStream;
  }
  
  @Override
  public ResultStream getClobStream(int length)
  {
    if (this.resultStream == null) {
      this.resultStream = new ResultStream();
    }
    // true makes the stream stop early at a tab through readStreamChunk.
    this.resultStream.start(length, true);
    return this.resultStream;
  }
  
  @Override
  public int getBytesRead()
  {
    return this.bytesRead;
  }
  
  @Override
  public void sendOpenRequest(ConnectionOptions options)
    throws SQLException
  {
    this.pendingError = null;
    super.connection.writeBytes(MessageNames.EXECUTE_CALL.length, MessageNames.EXECUTE_CALL);
    super.connection.writeMessageHeader();
    // Opens with a "use default" execute. Its reply is not read here; isOpen reads it.
    super.connection.writeStringField((short)1, "use default");
    super.connection.writeByte((byte)0);
    super.connection.flush();
  }
  
  @Override
  public boolean isOpen()
    throws SQLException
  {
    try
    {
      short s = expectStatus(MessageNames.EXECUTE_REPLY);
      // A header mismatch that expectStatus only recorded is dropped here and does not fail the
      // check.
      this.pendingError = null;
      byte b;
      if (2 == s)
      {
        b = super.response.readByte();
        if (12 == b)
        {
          super.response.readShort();
          readError();
          b = super.response.readByte();
        }
      }
      else
      {
        b = super.response.readByte();
      }
      drainResponse(b);
      if (null != this.pendingError) {
        throw this.pendingError;
      }
      return true;
    }
    catch (Exception e)
    {
      // A read that timed out may still be answered; a failed connection never will.
      if ((e.getCause() instanceof IOException) && (!(e.getCause() instanceof SocketTimeoutException))) {
        throw super.session.session.errorFactory.createException(e);
      }
    }
    return false;
  }
  
  /**
   * No separate session request is sent for this protocol.
   */
  @Override
  public void openSession()
    throws SQLException
  {}
  
  @Override
  public int bufferRows(HiveStatement statement, int rowCount)
    throws SQLException
  {
    int i = 0;
    PacketReader in = super.response;
    HiveImplConnection implConnection = (HiveImplConnection)super.session.connection;
    BufferedPacketReader buffered;
    // Takes the connection's spare reader if there is one, clearing the field so the spare is
    // owned here; otherwise a new reader is sized like the current buffer.
    if (null == implConnection.spareReader)
    {
      buffered = new BufferedPacketReader(super.session.session, in.buffer.length);
    }
    else
    {
      buffered = (BufferedPacketReader)implConnection.spareReader;
      implConnection.spareReader = null;
    }
    // rowCount first counts rows already fetched but unread. Later counts come from further
    // fetches, so 50 buffered rows followed by fetches of 20 and 0 return 70.
    int batch, total = 0;
    try
    {
      do
      {
        batch = rowCount;
        total += batch;
        for (; rowCount > 0; rowCount--)
        {
          int j = in.readInt();
          // Each row is copied with its length prefix, keeping the layout readRow and skipRows
          // expect.
          buffered.output.writeInt(j);
          while (0 < j)
          {
            int k = in.limit - in.position;
            if (j <= k)
            {
              buffered.output.write(in.buffer, in.position, j);
              in.position += j;
              j = 0;
              continue;
            }
            buffered.output.write(in.buffer, in.position, k);
            in.position = in.limit;
            j -= k;
            // A row longer than the buffered bytes is copied in pieces, refilling at most a
            // buffer's worth at a time.
            in.ensureAvailable(j < in.buffer.length ? j : in.buffer.length);
          }
        }
        if (0 < batch) {
          in.readByte();
        }
        rowCount = fetchResults(Integer.MAX_VALUE);
      } while (rowCount != 0);
      StreamBuffer rows = buffered.output;
      // A zero byte is placed at the end of the copied rows, where a terminator would follow the
      // last row.
      rows.putByte(rows.getPosition(), (byte)0);
      statement.fetchPending = false;
    }
    catch (HiveUtilException e)
    {
      // A failure in the row buffer is reported as 6017.
      throw super.session.session.errorFactory.createException(6017, "HY000");
    }
    closeOperation();
    // Once the operation is closed, later row reads come from the in-memory copy instead of the
    // network.
    super.response = buffered;
    return total;
  }
    
  /**
   * InputStream over one field of the current row, sharing bytesRead and endOfRow with the
   * session. Only the three-argument read moves data.
   */
  public class ResultStream
    extends InputStream
  {
    int limit;
    boolean sized;
    
    public ResultStream() {}
    
    final void start(int length, boolean delimited)
    {
      // limit is the most bytes the stream will deliver; sized selects tab-delimited reading.
      this.limit = length;
      Hive1Session.this.bytesRead = 0;
      this.sized = delimited;
      Hive1Session.this.endOfRow = false;
    }
    
    @Override
    public int available()
    {
      return 0;
    }
    
    @Override
    public void close() {}
    
    @Override
    public void mark(int readLimit) {}
    
    @Override
    public boolean markSupported()
    {
      return false;
    }
    
    @Override
    public int read()
    {
      return 0;
    }
    
    @Override
    public int read(byte[] dest)
    {
      return 0;
    }
    
    @Override
    public void reset() {}
    
    @Override
    public long skip(long count)
    {
      return 0L;
    }
    
    @Override
    public int read(byte[] dest, int offset, int length)
      throws IOException
    {
      // End of stream once limit bytes have been delivered or a tab ended the field.
      if ((Hive1Session.this.bytesRead == this.limit) || (Hive1Session.this.endOfRow)) {
        return -1;
      }
      int i = length;
      if (Hive1Session.this.bytesRead + length > this.limit) {
        // Trims the request to what is left. With limit 100, 90 bytes read and length 32, only 10
        // are requested.
        i = this.limit - Hive1Session.this.bytesRead;
      }
      int k;
      try
      {
        if (!this.sized)
        {
          k = Hive1Session.this.readFully(dest, offset, i);
        }
        else
        {
          k = Hive1Session.this.readStreamChunk(dest, offset, i, i);
          // A tab right at the start yields zero bytes, which is reported as end of stream.
          if (0 == k) {
            return -1;
          }
        }
      }
      catch (Exception e)
      {
        // SQL failures are wrapped because InputStream reads may throw only IOException.
        throw new IOException(e);
      }
      Hive1Session.this.bytesRead += k;
      return k;
    }
  }
}
