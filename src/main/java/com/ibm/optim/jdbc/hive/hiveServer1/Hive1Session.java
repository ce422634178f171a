package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.hiveutil.BufferException;
import com.ibm.optim.hiveutil.GrowableBuffer;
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
import com.ibm.optim.jdbc.hive.network.MessageReader;
import com.ibm.optim.jdbc.hive.network.ProtocolChannel;
import com.ibm.optim.jdbc.hivebase.BaseConnection;
import com.ibm.optim.jdbc.hivebase.BaseSession;
import com.ibm.optim.jdbc.hivebase.Column;
import com.ibm.optim.jdbc.hivebase.ColumnList;
import com.ibm.optim.jdbc.hivebase.ConnectionOptions;
import com.ibm.optim.jdbc.hivebase.RowDescriptor;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/*
  Protocol handler for HiveServer1: sends requests, parses their replies and reads row data.
*/
public class Hive1Session
  extends HiveBaseProtocol
{
  private static String revision = "$Revision: #3 $";
  private SQLException pendingError;
  private byte[] buffer;
  private RowParser reader;
    
  public Hive1Session(ProtocolChannel channel, HiveStatement2 session)
  {
    super.session = session;
    super.response = channel.getReader();
    super.connection = channel.getWriter();
    this.buffer = new byte[32];
  }
  
  @Override
  public void handleMessage(MessageReader newResponse)
  {
    super.response.release();
    super.response = newResponse;
  }
  
  @Override
  public void open()
    throws SQLException
  {
    byte b = -1;
    this.pendingError = null;
    if (super.session.context.protocolVersion > 7)
    {
      releaseResult();
      super.connection.writeMessageName(MessageNames.OPEN_CALL.length, MessageNames.OPEN_CALL);
      super.connection.beginRequest();
      super.connection.writeByte((byte)0);
      super.connection.flush();
      if (2 == expectStatus(MessageNames.OPEN_REPLY))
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
      drainResponse(b);
      if (null != this.pendingError) {
        throw this.pendingError;
      }
    }
  }
  
  @Override
  public void fetchRows(HiveStatement statement, int skipCount, int fetchSize, boolean fetchAll)
    throws SQLException
  {
    if (super.response.bytesRead == 0)
    {
      while (skipCount > 0)
      {
        int i = skipCount--;
        skipRows(i == 1);
      }
      while (fetchAll)
      {
        int k = setFetchSize(fetchSize);
        fetchAll = k == fetchSize;
        while (k > 0)
        {
          int m = k--;
          skipRows(m == 1);
        }
      }
      ((PacketReader)super.response).wire.statement.currentResult = null;
    }
    else
    {
      drainResponse(((PacketReader)super.response).wire.readFieldType());
    }
  }
  
  @Override
  public void executeSql(String sql)
    throws SQLException
  {
    releaseResult();
    this.pendingError = null;
    super.connection.writeMessageName(MessageNames.EXECUTE_CALL.length, MessageNames.EXECUTE_CALL);
    super.connection.beginRequest();
    super.connection.writeStringField((short)1, sql);
    super.connection.writeByte((byte)0);
    super.connection.flush();
    byte b;
    if (2 == expectStatus(MessageNames.EXECUTE_REPLY))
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
  }
  
  @Override
  public void commit()
    throws SQLException
  {
    PacketReader in = super.response;
    releaseResult();
    this.pendingError = null;
    super.connection.writeMessageName(MessageNames.COMMIT_CALL.length, MessageNames.COMMIT_CALL);
    super.connection.beginRequest();
    super.connection.writeByte((byte)0);
    super.connection.flush();
    short s = expectStatus(MessageNames.COMMIT_REPLY);
    boolean malformed = false;
    if (2 == s)
    {
      byte b1 = in.readByte();
      if (12 == b1)
      {
        in.skip(2);
        if (15 == in.readByte())
        {
          in.skip(2);
          byte b2 = in.readByte();
          int i = in.readInt();
          if (12 == b2)
          {
            super.session.columns = new ColumnList();
            for (int j = 0; j < i; j++)
            {
              int k = 0;
              Object value = null;
              byte fieldType = in.readByte();
              if (11 == fieldType)
              {
                in.readShort();
                String name = in.readPrefixedString();
                fieldType = in.readByte();
                if (11 == fieldType)
                {
                  in.readShort();
                  int m = in.readBinary(this.buffer);
                  try
                  {
                    super.session.columns.add(new ColumnType(j, name, this.buffer, m, super.session, Integer.MAX_VALUE));
                  }
                  catch (SQLException e)
                  {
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
    if (null != this.pendingError) {
      throw this.pendingError;
    }
    if (malformed) {
      throw super.session.context.exceptions.create(7001);
    }
  }
  
  @Override
  public int setFetchSize(int count)
    throws SQLException
  {
    PacketReader in = super.response;
    releaseResult();
    this.pendingError = null;
    super.connection.writeMessageName(MessageNames.FETCH_SIZE_CALL.length, MessageNames.FETCH_SIZE_CALL);
    super.connection.beginRequest();
    super.connection.writeIntField((short)1, count);
    super.connection.writeByte((byte)0);
    super.connection.flush();
    short s = expectStatus(MessageNames.FETCH_SIZE_REPLY);
    int i = 0;
    if (2 == s)
    {
      byte b = in.readByte();
      while (0 != b) {
        if (15 == b)
        {
          in.skip(2);
          in.readByte();
          i = in.readInt();
          if ((0 == i) && (0 != in.readByte())) {
            throw super.session.context.exceptions.create(7001);
          }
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
  public int prepareQuery(String table, ArrayList<String> columnNames, ArrayList<String> columnTypes, ArrayList<String> columnComments, boolean formatted)
    throws SQLException
  {
    releaseResult();
    this.pendingError = null;
    if (null == this.reader) {
      this.reader = new RowParser(super.session, (RowDescriptor)null, 4096);
    }
    executeSql((formatted ? "describe formatted " : "describe ") + table);
    int i = setFetchSize(Integer.MAX_VALUE);
    for (int j = 0; j < i; j++)
    {
      int k = super.response.readInt();
      int m = this.reader.parseColumn(k, false);
      columnNames.add(this.reader.getString(1024, ((BaseConnection)((BaseSession)super.session).implConnection).encoding).trim());
      m = this.reader.parseColumn(m, false);
      if (null != columnTypes) {
        columnTypes.add(this.reader.getString(1024, ((BaseConnection)((BaseSession)super.session).implConnection).encoding).trim());
      }
      this.reader.parseColumn(m, true);
      if (null != columnComments) {
        columnComments.add(this.reader.getString(1024, ((BaseConnection)((BaseSession)super.session).implConnection).encoding).trim());
      }
    }
    if (i > 0) {
      super.response.readByte();
    }
    open();
    return i;
  }
  
  @Override
  public int prepareStatement(String what, ArrayList<String> results)
    throws SQLException
  {
    releaseResult();
    this.pendingError = null;
    if (null == this.reader) {
      this.reader = new RowParser(super.session, (RowDescriptor)null, 4096);
    }
    executeSql("show " + what);
    int i = setFetchSize(Integer.MAX_VALUE);
    for (int j = 0; j < i; j++)
    {
      int k = super.response.readInt();
      this.reader.parseColumn(k, true);
      results.add(this.reader.getString(1023, ((BaseConnection)((BaseSession)super.session).implConnection).encoding));
    }
    if (i > 0) {
      super.response.readByte();
    }
    open();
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
    open();
  }
  
  @Override
  public void setAutoCommit(boolean checkEnd)
    throws SQLException
  {
    ColumnList columns = super.session.columns;
    int i = columns.size(0) - 1;
    Column[] columnArray = columns.toArray();
    this.pendingError = null;
    int j = super.response.readInt();
    for (int k = 0; k < i; k++) {
      j = ((ColumnType)columnArray[k]).parser.parseColumn(j, false);
    }
    ((ColumnType)columnArray[i]).parser.parseColumn(j, true);
    if ((checkEnd) && (0 != super.response.readByte())) {
      throw super.session.context.exceptions.create(7001);
    }
  }
  
  public void skipRows(boolean checkEnd)
    throws SQLException
  {
    int i = super.response.readInt();
    this.pendingError = null;
    super.response.skip(i);
    if ((checkEnd) && (0 != super.response.readByte())) {
      throw super.session.context.exceptions.create(7001);
    }
  }
  
  // reads the reply header: status 3 carries an error, status 2 must name the expected message
  private final short expectStatus(byte[] expectedName)
    throws SQLException
  {
    PacketReader in = super.response;
    if (-32767 != in.readShort()) {
      this.pendingError = super.session.context.exceptions.create(7001);
    }
    short s = in.readShort();
    if (3 == s)
    {
      in.skip(in.readInt() + 4);
      readError();
    }
    else if (2 == s)
    {
      if ((expectedName.length == in.readInt()) && (in.matchBytes(expectedName, expectedName.length)) && (in.readInt() == super.session.context.sequenceId)) {
        return s;
      }
      this.pendingError = super.session.context.exceptions.create(7001);
    }
    throw this.pendingError;
  }
  
  public void drainResponse(byte fieldType)
    throws SQLException
  {
    PacketReader in = super.response;
    if (0 != fieldType)
    {
      do
      {
        in.skipValue(false, fieldType);
        fieldType = in.readByte();
      } while (0 != fieldType);
      throw super.session.context.exceptions.create(7001);
    }
    if (in.position != in.end) {
      throw super.session.context.exceptions.create(7001);
    }
    in.end = 0;in.position = 0;
  }
  
  private final void readError()
    throws SQLException
  {
    String sqlState = "HY000";
    String message = null;
    int errorCode = 0;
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
        if (sqlState.equals("08S01")) {
          sqlState = "01000";
        }
        break;
      }
    }
    String[] args = { message };
    this.pendingError = super.session.context.exceptions.createWithDetails(6001, args, sqlState, errorCode);
  }
  
  @Override
  public int fetchRow(RawValue value, int maxLength)
    throws SQLException
  {
    PacketReader in = super.response;
    byte[] data = in.data;
    // a tab (9) ends the field
    for (int i = in.position; i < in.end; i++) {
      if (data[i] == 9)
      {
        int k = i - in.position;
        if (k > value.bytes.length) {
          value.bytes = new byte[k + BytesValue.charBufferGrowth & ~(BytesValue.charBufferGrowth - 1)];
        }
        System.arraycopy(data, in.position, value.bytes, 0, k);
        value.length = k;
        in.position = (i + 1);
        return k;
      }
    }
    int j = in.end - in.position;
    in.fill(maxLength < 4096 ? maxLength : 4096);
    for (int k = j; k < in.end; k++) {
      if (data[k] == 9)
      {
        if (k > value.bytes.length) {
          value.bytes = new byte[k + BytesValue.charBufferGrowth & ~(BytesValue.charBufferGrowth - 1)];
        }
        in.position = (k + 1);
        int m = maxLength - in.position;
        System.arraycopy(data, 0, value.bytes, 0, k);
        value.length = k;
        return k;
      }
    }
    throw in.wire.exceptions.createWithState(7001, "HY000");
  }
  
  boolean endOfRow;
  
  private final int readStreamChunk(byte[] dest, int offset, int length, int fillSize)
    throws SQLException
  {
    PacketReader in = super.response;
    byte[] data = in.data;
    int i = in.position;
    if (in.end == i)
    {
      in.fill(fillSize < length ? fillSize : length);
      i = in.position;
    }
    int available = in.end - i;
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
  public int bindBatch(RawValue value, int length)
    throws SQLException
  {
    byte[] bytes = value.bytes;
    if (length > bytes.length)
    {
      value.bytes = (bytes = new byte[length + BytesValue.charBufferGrowth & ~(BytesValue.charBufferGrowth - 1)]);
    }
    readFully(bytes, 0, length);
    value.length = length;
    return length;
  }
  
  private final int readFully(byte[] dest, int offset, int length)
    throws SQLException
  {
    PacketReader in = super.response;
    byte[] data = in.data;
    if (in.end == in.position) {
      in.fill(length < data.length ? length : data.length);
    }
    if (length <= in.end - in.position)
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
        j = in.end - in.position;
        if (k > j)
        {
          System.arraycopy(data, in.position, dest, offset + i, j);
          k -= j;
          i += j;
          in.position += j;
          in.fill(k < data.length ? k : data.length);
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
  
  ResultStream resultStream;
  int bytesRead;
  
  @Override
  public ResultStream getStream(int length)
  {
    if (this.resultStream == null) {
      this.resultStream = new ResultStream();
    }
    this.resultStream.start(length, false);
    return this.resultStream;
  }
  
  @Override
  public ResultStream getClobStream(int length)
  {
    if (this.resultStream == null) {
      this.resultStream = new ResultStream();
    }
    this.resultStream.start(length, true);
    return this.resultStream;
  }
  
  @Override
  public int getMaxRows()
  {
    return this.bytesRead;
  }
  
  @Override
  public void applyOptions(ConnectionOptions options)
    throws SQLException
  {
    this.pendingError = null;
    super.connection.writeMessageName(MessageNames.EXECUTE_CALL.length, MessageNames.EXECUTE_CALL);
    super.connection.beginRequest();
    super.connection.writeStringField((short)1, "use default");
    super.connection.writeByte((byte)0);
    super.connection.flush();
  }
  
  @Override
  public boolean isOpen()
  {
    try
    {
      short s = expectStatus(MessageNames.EXECUTE_REPLY);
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
    catch (Exception e) {}
    return false;
  }
  
  @Override
  public void cancel()
    throws SQLException
  {}
  
  @Override
  public int execute(HiveStatement statement, int rowCount)
    throws SQLException
  {
    int i = 0;
    PacketReader in = super.response;
    HiveImplConnection implConnection = (HiveImplConnection)((BaseSession)super.session).implConnection;
    BufferedPacketReader buffered;
    if (null == implConnection.spareReader)
    {
      buffered = new BufferedPacketReader(super.session.context, in.data.length);
    }
    else
    {
      buffered = (BufferedPacketReader)implConnection.spareReader;
      implConnection.spareReader = null;
    }
    int batch;
    try
    {
      do
      {
        batch = rowCount;
        for (; rowCount > 0; rowCount--)
        {
          int j = in.readInt();
          buffered.buffer.writeInt(j);
          while (0 < j)
          {
            int k = in.end - in.position;
            if (j <= k)
            {
              buffered.buffer.write(in.data, in.position, j);
              in.position += j;
              j = 0;
              continue;
            }
            buffered.buffer.write(in.data, in.position, k);
            in.position = in.end;
            j -= k;
            in.fill(j < in.data.length ? j : in.data.length);
          }
        }
        if (0 < batch) {
          in.readByte();
        }
        rowCount = setFetchSize(Integer.MAX_VALUE);
      } while (rowCount != 0);
      GrowableBuffer rows = buffered.buffer;
      rows.putByte(rows.size(), (byte)0);
      statement.fetchPending = false;
    }
    catch (BufferException e)
    {
      throw super.session.context.exceptions.createWithState(6017, "HY000");
    }
    open();
    super.response = buffered;
    return batch;
  }
    
  public class ResultStream
    extends InputStream
  {
    int limit;
    boolean sized;
    
    public ResultStream() {}
    
    final void start(int length, boolean delimited)
    {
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
    {
      if ((Hive1Session.this.bytesRead == this.limit) || (Hive1Session.this.endOfRow)) {
        return -1;
      }
      int i = length;
      if (Hive1Session.this.bytesRead + length > this.limit) {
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
          k = Hive1Session.this.readStreamChunk(dest, offset, length, i);
          if (0 == k) {
            return -1;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return -1;
      }
      Hive1Session.this.bytesRead += k;
      return k;
    }
  }
}
