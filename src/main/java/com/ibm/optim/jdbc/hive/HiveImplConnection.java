/*
 * Implements the driver's Hive connection: open() reads the connection properties, connects
 * through a NetworkClient, settles the wire protocol and server level, picks the starting schema,
 * and only then builds the session and SQL rewriter from that settled state. Without an explicit
 * wire protocol version it starts a HiveServer1 and a HiveServer2 candidate at once and keeps
 * whichever opens first, while the hadapt flag switches to a separate serverType 3 path with its
 * own authentication property. Kerberos logins run a GSSAPI token exchange over the HiveServer2
 * protocol in place of the plain open request. After open(), statements, value wrappers, metadata
 * and SQL translation draw on the fields it set, while commit, rollback, savepoint and client-info
 * calls do nothing.
 */
package com.ibm.optim.jdbc.hive;

import com.ibm.optim.hiveutil.GssClient;
import com.ibm.optim.hiveutil.GssClientFactory;
import com.ibm.optim.hiveutil.GssException;
import com.ibm.optim.jdbc.extensions.DDBulkLoad;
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
import com.ibm.optim.jdbc.hive.hiveServer2.HiveStatementProtocol;
import com.ibm.optim.jdbc.hive.hdpt.OneShotStatement;
import com.ibm.optim.jdbc.hive.network.NetworkClient;
import com.ibm.optim.jdbc.hivebase.BaseBulkLoad;
import com.ibm.optim.jdbc.hivebase.BaseCall;
import com.ibm.optim.jdbc.hivebase.BaseConnection;
import com.ibm.optim.jdbc.hivebase.BaseImplConnection;
import com.ibm.optim.jdbc.hivebase.BaseImplDatabaseMetaData;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;
import com.ibm.optim.jdbc.hivebase.BaseImplSession;
import com.ibm.optim.jdbc.hivebase.BaseImplStatement;
import com.ibm.optim.jdbc.hivebase.BaseValue;
import com.ibm.optim.jdbc.hivebase.BaseSql;
import com.ibm.optim.jdbc.hivebase.BaseStatementHandle;
import com.ibm.optim.jdbc.hivebase.DriverPropertyList;

import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

public class HiveImplConnection extends BaseImplConnection
{
	
    private static String footprint="$Revision: #15 $";
	public NetworkClient networkClient;
	Statement statement;
	public HiveBaseProtocol protocol;
	public HiveSession session;
	/**
	 * Holds Types.VARCHAR or Types.LONGVARCHAR, as chosen from STRINGDESCRIBETYPE in open().
	 */
	int stringDescribeType;
	HiveSqlRewriter sqlRewriter;
	/**
	 * 0 by default and 1 when TRANSACTIONMODE is "ignore"; read by checkTransactionMode and
	 * getTransactionIsolation.
	 */
	int transactionMode;
	boolean useCurrentSchema;
	/**
	 * Set in open() to the database name, or "default" when none is given; returned by
	 * getDatabaseName and passed to the rewriter on every translation.
	 */
	public String currentSchema;
	boolean removeColumnQualifiers;
	boolean enableSqlParser;
	boolean hadapt = false;
	public boolean nullBehaviorString;
	/**
	 * 1 or 2 for the HiveServer1 or HiveServer2 protocol and 3 on the hadapt path;
	 * createImplStatement hands the current value to each new statement.
	 */
	public int serverType;
	
	public int defaultMode = 1;
	public HiveStatement firstCandidate, secondCandidate;
	public PacketReader spareReader;
	static final char [] hadaptMarker = {'H', 'a', 'd', 'a', 'p', 't'};
	/**
	 * Replaced in open() only on a HiveServer2 connection while PacketReader.strictMode is off;
	 * the hadapt and HiveServer1 paths keep these defaults.
	 */
	public String serverVersion = "00.00.0000";
	public String productName = "ApacheHive";
	
	public HiveImplConnection()
	{
		// hadapt is true only if the lowercased marker text occurs in this object's toString()
		// result; it is fixed here and steers property listing, statement creation and open().
		String marker = new String(hadaptMarker).toLowerCase();
		hadapt = toString().indexOf(marker) != -1;
	}
	
	@Override
	protected BaseImplSession getImplSession() throws SQLException
	{
		return session;
	}

	@Override
	protected BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// Each statement receives the networkClient and serverType current at creation time, which
		// is why open() assigns both before every createStatement call.
		return (hadapt)? new OneShotStatement(networkClient, resultSetType, resultSetConcurrency, exceptions, serverType):new HiveStatement2(networkClient, resultSetType, resultSetConcurrency, exceptions, serverType);
	}
	
	/**
	 * Upper-cases only the characters of value, so the match is case-insensitive only when target
	 * is already upper case: "HiveServer2" matches "HIVESERVER2" but would not match
	 * "hiveserver2". A null value or a length mismatch gives false; target must not be null.
	 */
	final boolean matchesIgnoreCase(String value, String target)
	{	
		int n = target.length();
		if (null == value || value.length() != n) return false;
		
		for (int i = 0; i < n; i++)
			if (value.charAt(i) != target.charAt(i) && Character.toUpperCase(value.charAt(i)) != target.charAt(i)) return false;
		return true;
	}
	
	static final char [] anonymousCredentials = {'a', 'n', 'o', 'n', 'y', 'm', 'o', 'u', 's'};
	
	@Override
	protected void addDriverProperties(DriverPropertyList propertyList)
	{
		// These keys are read back in open() under upper-case names such as TRANSACTIONMODE and
		// STRINGDESCRIBETYPE.
		propertyList.addProperty(
			"TransactionMode" , 
			"Specifies how the driver handles manual transactions." , 
			"noTransactions" , 
			new String [] {"noTransactions", "ignore"} , 
			false);                                                                                                                            
		propertyList.addProperty(
			"StringDescribeType" , 
			"Specifies whether all string columns are described as VARCHAR or LONGVARCHAR." , 
			"VARCHAR" , 
			new String [] {"VARCHAR", "LONGVARCHAR"} , 
			false);
		String [] booleanOptions = {"true" , "false"};
		propertyList.addProperty(
			"UseCurrentSchema" , 
			"Specifies whether results are restricted to the tables and views in the current schema if a DatabaseMetaData.getTables() or DatabaseMetaData.getColumns() method is called without specifying a schema." , 
			"false" , 
			booleanOptions , 
			false);
		propertyList.addProperty(
			"RemoveColumnQualifiers" , 
			"Specifies whether the driver removes 3-part column qualifiers and replaces them with alias.column qualifiers." , 
			"false" ,
			booleanOptions ,
			false);
		
		// The wire protocol choice is listed only when hadapt is false; otherwise the
		// authentication method choice is listed, which open() checks for NOAUTHENTICATION.
		if (!hadapt)
			propertyList.addProperty(
				"WireProtocolVersion" , 
				"Indicates what protocol to use when attempting a connection to the specified Hive server." , 
				"auto" ,  
				new String [] {"auto", "HiveServer1", "HiveServer2"},
				false);
		else
			propertyList.addProperty(
					"authenticationMethod" , 
					"Specifies the method of authentication to use when attempting a connection to the specified Hadapt server" , 
					"UserIDPassword",
					new String [] {"NoAuthentication", "UserIDPassword"},
					false);
		propertyList.addProperty(
			"user" , 
			"Login ID" , 
			"" , 
			null , 
			false);
		propertyList.addProperty(
			"password" , 
			"Login Password" , 
			"" , 
			null ,
			false);                                       
		propertyList.addProperty(
			"databaseName" , 
			"Database name" , 
			"" ,
			null ,
			false);
		// serverName and portNumber are the only properties added with a final argument of true.
		propertyList.addProperty(
			"serverName" ,
			"Server name" ,
			"" ,
			null ,
			true);
		propertyList.addProperty(
			"portNumber" ,
			"Port number" ,
			"",
			null ,
			true);
		propertyList.addProperty(
			"enableCancelTimeout" , 
			"Enable Cancel Timeout" ,
			"true",
			booleanOptions ,
			false);
		propertyList.addProperty(
			"loginTimeout" , 
			"Specifies the amount of time, in seconds, that the driver waits for a connection",
			"0",
			null ,
			false);
		propertyList.addProperty(
			"longDataCacheSize", 
			"Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data", 
			"2048", 
			null, 
			false);
	}

	@Override
	public void open() throws SQLException
	{
		opening = true;  
		String wireProtocolVersion = connectionProperties.getProperty("WIREPROTOCOLVERSION");
		// Read on both paths: "kerberos" matters on the non-hadapt path, "NOAUTHENTICATION" on the
		// hadapt path.
		String serviceAuthentication = connectionProperties.getProperty("AUTHENTICATIONMETHOD");
		// Kerberos applies only when AUTHENTICATIONMETHOD is "kerberos" ignoring case. It skips
		// the user/password check, and on HiveServer2 the handshake is run instead of
		// sendOpenRequest.
		boolean useKerberos = (null != serviceAuthentication && serviceAuthentication.equalsIgnoreCase("kerberos"));

		if (!hadapt)
		{
			int providedVersion = 0;
	
			// HIVESERVER1 gives version 1 and skips the user and password check; any other value,
			// null included, gives 2 for HIVESERVER2 or 0 for auto-detection and requires a
			// non-empty user and password unless Kerberos is used.
			if (matchesIgnoreCase(wireProtocolVersion, "HIVESERVER1"))
				providedVersion = 1;
			else
			{
				providedVersion = matchesIgnoreCase(wireProtocolVersion, "HIVESERVER2") ? 2 : 0;
				if (!useKerberos)
				{
					char [] user = connectionProperties.getUser();
					if (null == user || 0 == user.length)
					{
						String [] arguments = {"USER"};
						// Error 6097 with state 08001 names the missing property, USER or
						// PASSWORD.
						throw exceptions.createException(6097, arguments, "08001");
					}
					char [] password = connectionProperties.getPassword();
					if (null == password || 0 == password.length)
					{
						String [] arguments = {"PASSWORD"};
						throw exceptions.createException(6097, arguments, "08001");
					} 
				}
			}
			
			if (0 == providedVersion)
			{
				// Attempting both connections determines which protocol the
				// specified port uses.
				
				int loginTimeoutSeconds = connectionProperties.getIntProperty("LOGINTIMEOUT");
		        // Zero or a negative timeout means no practical limit; dividing by 5 keeps rounds
		        // = seconds * 5 from overflowing, since (Integer.MAX_VALUE / 5) * 5 is 2147483645.
		        if (loginTimeoutSeconds <= 0) loginTimeoutSeconds = Integer.MAX_VALUE / 5;
				
				// *****************************************************************************
				// HiveServer1 initialization
				// *****************************************************************************
						
				serverType = 1;
				// Each candidate gets its own client built with 100, and networkClient points at
				// it before createStatement so the new statement is bound to that client.
				NetworkClient networkClient1 = new NetworkClient(serverType, connectionProperties, context, exceptions, this, 100);
				networkClient = networkClient1;
				Statement firstCandidateStatement = baseConnection.createStatement();
				HiveBaseProtocol firstCandidateProtocol = ((HiveStatement2)((BaseStatementHandle)firstCandidateStatement).getImplStatement()).serverImpl;
				// The HiveServer1 open request is only sent here; whether it succeeded is polled
				// in the loop below.
				firstCandidateProtocol.sendOpenRequest(connectionProperties);
				
				// *****************************************************************************
				// HiveServer2 initialization
				// *****************************************************************************
				
				serverType = 2;
				NetworkClient networkClient2 = new NetworkClient(serverType, connectionProperties, context, exceptions, this, 100);
				networkClient = networkClient2;
				Statement secondCandidateStatement = baseConnection.createStatement();
				HiveBaseProtocol secondCandidateProtocol = ((HiveStatement2)((BaseStatementHandle)secondCandidateStatement).getImplStatement()).serverImpl;
				
				if (useKerberos)
					try
					{
						performKerberosHandshake(networkClient, (HiveStatementProtocol)secondCandidateProtocol, secondCandidateStatement);
					}
					catch (SQLException | RuntimeException e)
					{
						// A failed handshake closes the second candidate; the first is closed here.
						firstCandidateStatement.close();
						networkClient1.close();
						throw e;
					}
				else
					secondCandidateProtocol.sendOpenRequest(connectionProperties);
				
				// Each round polls both candidates once, so a login timeout of 3 seconds gives 15
				// rounds.
				int rounds = loginTimeoutSeconds * 5;
				// A candidate whose connection failed fails in every later round too, so a round in
				// which both fail ends the race with that failure.
				Exception failure = null;
				
				do 
				{
					// *************************************************************************
					// Check if connection is open
					// *************************************************************************
	
					try
					{
						 // The first candidate is checked first in each round, so when both are
						 // open in the same round HiveServer1 wins and the HiveServer2 statement
						 // and client are closed.
						 if (firstCandidateProtocol.isOpen())
						 {
							 secondCandidateStatement.close();
							 networkClient2.close();
							 statement = firstCandidateStatement; protocol = firstCandidateProtocol;
							 serverType = 1;
							 networkClient = networkClient1;
							 break;
						 }
					}
					catch (Exception e) {failure = e;}
					
					// A failure in the first check is kept, and the second candidate is still
					// tried in the same round.
					try
					{
						if (secondCandidateProtocol.isOpen())
						{
							firstCandidateStatement.close();
							networkClient1.close();
							statement = secondCandidateStatement; protocol = secondCandidateProtocol;
							serverType = 2;
							networkClient = networkClient2;
							// Only the HiveServer2 winner has its timeout set to 100 here; both
							// outcomes reset it to 0 after the race.
							networkClient.setTimeout(100);
							break;
						}
					}
					catch (Exception e) {if (null != failure) break;}
					// failure outlives a round only when both checks threw; a throw from the
					// second check alone, or a first-check failure followed by a normal second
					// check, is cleared and the race continues.
					failure = null;
				}
				while (--rounds > 0);	
				
				// Neither candidate opened: both are closed, and the open fails.
				if (null == protocol)
				{
					firstCandidateStatement.close();
					networkClient1.close();
					secondCandidateStatement.close();
					networkClient2.close();
					// The kept failure is wrapped when both candidates threw; running out of
					// rounds with neither open gives error 6018.
					throw null != failure ? exceptions.createException(failure) : exceptions.createException(6018);
				}
			}
			else
			{
				// ***************************************************************************
				// Connection using specified HiveServer1 or HiveServer2 protocol
				// ***************************************************************************
				serverType = providedVersion;
				// An explicit version creates one client with -1 instead of 100 and runs no race.
				networkClient = new NetworkClient(serverType, connectionProperties, context, exceptions, this, -1);            
				statement = baseConnection.createStatement();
				protocol = ((HiveStatement2)((BaseStatementHandle)statement).getImplStatement()).serverImpl;
				if (serverType == 2 && useKerberos)
					performKerberosHandshake(networkClient, (HiveStatementProtocol)protocol, statement);
				else
					protocol.sendOpenRequest(connectionProperties);
				// Here a single isOpen call follows the open request, with no polling rounds.
				protocol.isOpen();
			}
	
			// The timeout is reset to 0 once a protocol is chosen; a SocketException from that is
			// ignored.
			try {networkClient.setTimeout(0);} catch (SocketException s) {}
			if (1 == serverType)
			{
				// serverLevel feeds HiveSqlRewriter at the end of open(), so it must be settled
				// before then. It is 8 if protocol.closeOperation() succeeds, 7 if it throws, and 9 for
				// HiveServer2.
				networkClient.serverLevel = 8;
				try
				{
					protocol.closeOperation();
				}
				catch (Exception ex)
				{
					networkClient.serverLevel = 7;
				}
			}
			else
			{
				networkClient.serverLevel = 9;
				// HiveServer2 opens a session here in place of the closeOperation probe used for
				// HiveServer1.
				protocol.openSession();
			}
	
			// super.getDatabaseName is used because this class's override returns currentSchema,
			// which is not set yet; a null or empty name becomes "default".
			String schema = super.getDatabaseName();
			String defaultSchema = (null == schema || 0 == schema.length()) ? "default" : schema;
			currentSchema = defaultSchema;
			protocol.setDatabase(defaultSchema);
			if (2 == serverType)
			{
				// compactMode is turned on only around the two getInfo calls that fill
				// serverVersion and productName; both static flags are cleared afterwards whatever
				// they held, so a later HiveServer2 open reads the info again.
				if (!PacketReader.strictMode)
				{
					PacketReader.compactMode = true;
					serverVersion = ((HiveStatementProtocol)protocol).getInfo(18);
					productName = ((HiveStatementProtocol)protocol).getInfo(17);
				}
				PacketReader.compactMode = false;
				PacketReader.strictMode = false;
			}
		}
		else
		{
			// The hadapt path always uses serverType 3 and a client built with -1, with no version
			// choice and no race.
			serverType = 3;
			networkClient = new NetworkClient(serverType, connectionProperties, context, exceptions, this, -1);
			statement = baseConnection.createStatement();
			protocol = ((HiveStatement2)((BaseStatementHandle)statement).getImplStatement()).serverImpl;
			
			if (matchesIgnoreCase(serviceAuthentication, "NOAUTHENTICATION"))
			{
				// NOAUTHENTICATION replaces both user and password with the anonymous credentials
				// before the open request is sent.
				connectionProperties.setUser(anonymousCredentials);
				connectionProperties.setPassword(anonymousCredentials);
			}
			
			protocol.sendOpenRequest(connectionProperties);
			// Unlike auto-detection, this path fails at once with 7007 if the protocol is not
			// open, or with the failure of its connection.
			if (!protocol.isOpen()) throw exceptions.createException(7007);
			try {networkClient.setTimeout(0);} catch (SocketException s) {}
			// serverLevel is 9 as on HiveServer2, and the session is opened before the schema is
			// set.
			networkClient.serverLevel = 9;
			protocol.openSession();
			
			String schema = super.getDatabaseName();
			String defaultSchema = (null == schema || 0 == schema.length()) ? "default" : schema;
			currentSchema = defaultSchema;
			try
			{
				protocol.setDatabase(defaultSchema);
			}
			catch (SQLException s) 
			{
				// Any SQLException from setting the schema is replaced by error 7007, the same
				// error as a protocol that fails to open.
				throw exceptions.createException(7007);
			}
		}
			
		// Every setting below compares against an upper-case target, so property values match in
		// any case, and an unset property counts as not matching.
		transactionMode = (
				matchesIgnoreCase(connectionProperties.getProperty("TRANSACTIONMODE"), 
						"IGNORE")
			)? 1 : 0;
		// VARCHAR is used unless LONGVARCHAR is asked for.
		stringDescribeType = (
				matchesIgnoreCase(connectionProperties.getProperty("STRINGDESCRIBETYPE"), 
						"LONGVARCHAR")
			)? Types.LONGVARCHAR : Types.VARCHAR;
		useCurrentSchema = matchesIgnoreCase(connectionProperties.getProperty("USECURRENTSCHEMA"), 
			"TRUE");
		removeColumnQualifiers = matchesIgnoreCase(connectionProperties.getProperty("REMOVECOLUMNQUALIFIERS"), 
			"TRUE");
		
		// The parser stays on unless the property is FALSE in any case; an unset property leaves
		// it on.
		enableSqlParser = !matchesIgnoreCase(connectionProperties.getProperty(
			"ENABLESQLPARSER"), 
			"FALSE");
		
		nullBehaviorString = matchesIgnoreCase(connectionProperties.getProperty(
			"NULLBEHAVIOR"), 
			"STRING");
		
		resetPending = false;
		// resetPending is cleared and the session created only after the protocol, server level
		// and schema are in place.
		session = new HiveSession(this);
		// sqlRewriter is built last with the settled serverLevel; translateSql relies on open()
		// having completed.
		sqlRewriter = new HiveSqlRewriter(networkClient.serverLevel, enableSqlParser, removeColumnQualifiers);
	}
	
	/**
	 * Returns the schema chosen in open(); null before open() has run.
	 */
	@Override
	public String getDatabaseName() {return currentSchema;}
	
	@Override
	public void resetState() throws SQLException
	{
	}

	/**
	 * Commit, rollback and closing a transaction send nothing to the server.
	 */
	@Override
	protected void commitTransaction() throws SQLException
	{
	}

	@Override
	protected void rollbackTransaction() throws SQLException
	{
	}

	/**
	 * Throws 7004 with state 25000 only when TransactionMode is "ignore"; the default
	 * noTransactions mode passes.
	 */
	@Override
	protected void checkTransactionMode() throws SQLException
	{
		if (1 == transactionMode)
			throw exceptions.createException(7004, "25000");
	}

	@Override
	protected void closeTransaction() throws SQLException
	{
	}

	@Override
	public BaseImplDatabaseMetaData createMetaData() throws SQLException
	{
		return new HiveDatabaseMetaData(this);
	}

	/**
	 * Codes 150 to 159 except 154 give HiveServer1 classes, 160 to 168 give HiveServer2 classes,
	 * and any other code, 154 included, falls to the base class; for example 161 yields a
	 * HiveServer2IntValue bound to this connection and result set.
	 */
	@Override
	public BaseValue createWrapper(int type, BaseImplResultSet resultSet)
	{
		BaseValue wrapper;
		switch (type)
		{
			case 150:
				wrapper = new HiveServer1IntValue(this, resultSet);
			break;
			case 151:
				wrapper = new HiveServer1BooleanValue(this, resultSet);
			break;			
			case 152:
				wrapper = new HiveServer1DoubleValue(this, resultSet);
			break;			
			case 153:
				wrapper = new HiveServer1BinaryValue(this, resultSet);
			break;			
			case 155:
				wrapper = new HiveServer1Column(this, resultSet);
			break;
			case 156:
				wrapper = new HiveServer1Parameters(this, resultSet);
			break;
			case 157:
				wrapper = new HiveServer1Fetcher(this, resultSet);
			break;
			case 158:				
				wrapper = new HiveServer1Metadata(this, resultSet);
			break;
			case 159:
				wrapper = new HiveServer1Cursor(this, resultSet);
			break;
			case 160:
				wrapper = new HiveServer2Metadata(this, resultSet);
			break;
			case 161:
				wrapper = new HiveServer2IntValue(this, resultSet);
			break;
			case 162:
				wrapper = new HiveServer2Cursor(this, resultSet);
			break;
			case 163:
				wrapper = new HiveServer2Parameters(this, resultSet);
			break;
			case 164:
				wrapper = new HiveServer2BooleanValue(this, resultSet);
			break;
			case 165:
				wrapper = new HiveServer2ByteValue(this, resultSet);
			break;
			case 166:
				wrapper = new HiveServer2DoubleValue(this, resultSet);
			break;
			case 167:
				wrapper = new HiveServer2FloatValue(this, resultSet);
			break;
			case 168:
				wrapper = new HiveServer2Statement(this, resultSet);
			break;
			default:
				wrapper = super.createWrapper(type, resultSet);
		}
		return wrapper;
	}

	@Override
	public DDBulkLoad createBulkLoad() throws SQLException
	{
		return new BaseBulkLoad(baseConnection);
	}

	/**
	 * noTransactions (0) reports TRANSACTION_NONE and ignore (1) reports
	 * TRANSACTION_READ_UNCOMMITTED.
	 */
	@Override
	protected int getTransactionIsolation() throws SQLException
	{
		return (0 == transactionMode) ?
			Connection.TRANSACTION_NONE : 
			Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	@Override
	protected void setTransactionIsolation(int level) throws SQLException
	{
		// Only the level already reported is accepted; asking for TRANSACTION_SERIALIZABLE in the
		// default mode, for example, throws 7003 with state HY024.
		if (getTransactionIsolation() != level)
			throw exceptions.createException(7003, "HY024");
			
	}

	/**
	 * Delegates to the current networkClient, which after open() is the chosen candidate's client.
	 */
	@Override
	public Socket getSocket() {return networkClient.getSocket();}

	/**
	 * Client info is neither stored nor returned.
	 */
	@Override
	public void setClientInfoProperties(Properties props) throws SQLException
	{
	}

	@Override
	public String getClientInfo(String key) throws SQLException
	{
		return null;
	}

	@Override
	public void setClientInfoValue(String name, Object value) throws SQLException
	{
	}

	@Override
	protected String[] getSqlKeywords() {return null;}

	@Override
	public boolean supportsCatalogQueries() {return true;}
	
	@Override
	protected String getServerCharset() throws SQLException {return null;}

	@Override
	public int getCommitMode()
	{
		return 3;
	}
	
	@Override
	protected boolean supportsResultSetType(int flags) {return true;}

	@Override
	public void processSql(BaseSql sql, BaseSql s2) throws SQLException
	{
		super.processSql(sql, s2);
	}

	@Override
	public void processCall(BaseSql sql, BaseConnection conn, BaseCall call) throws SQLException
	{
	}
	
	/**
	 * Savepoint methods do nothing, matching supportsSavepoints returning false.
	 */
	@Override
	protected void createSavepoint(String savepointName) throws SQLException{}

	@Override
	protected void releaseSavepoint(String name) throws SQLException {}

	@Override
	protected void rollbackToSavepoint(String name) throws SQLException {}

	@Override
	protected void executeSql(String sql) throws SQLException {}

	@Override
	public boolean ignoresAutoCommit() {return true;}

	@Override
	public boolean supportsSavepoints() {return false;}

	@Override
	public void checkConnection() throws SQLException
	{
	}

	@Override
	protected boolean supportsBatches() {return false;}
	
	@Override
	public boolean supportsGeneratedKeys()  {return false;}
	
	@Override
	public boolean supportsMultipleResults() {return false;}
	
	@Override
	public boolean isHadapt() {return hadapt;}
	
	@Override
	protected boolean usesLocalMetadata() {return true;}
	
	@Override
	protected boolean executeDirect(String sql, String dsn) throws SQLException
	{
		return false;
	}
	
	@Override
	public HiveSqlParser createSqlParser() {return new HiveSqlParser(this);}
	
	/**
	 * currentSchema is passed on each call, so rewrites use the schema set in open().
	 */
	@Override
	public String translateSql(String sql)
	{
		return sqlRewriter.rewrite(sql, currentSchema);
	}
	
	/**
	 * Runs the GSSAPI exchange as a small state machine. In kHaveToken it sends kOpen with the
	 * initial token; a reply byte of 2 moves to kWantToken and reads the server token length. Each
	 * later round copies that many bytes from the response, gets the next client token and sends
	 * it with kAck in kWantToken, where another 2 moves to kAckReceived, or with kClose in
	 * kAckReceived, after which no reply is read and the state reaches kClosed. Any other reply
	 * byte throws 7001 after closing the statement and client.
	 */
	private final void performKerberosHandshake(NetworkClient networkClient, 
			HiveStatementProtocol secondCandidateProtocol, Statement secondCandidate) throws SQLException
	{
		final byte [] kOpen = 
		{
			1 , 
			0 , 0 , 0 , 6 , // length of "GSSAPI" 
			71, 83, 83, 65, 80, 73, // "GSSAPI"
			2  
		};
		final byte [] kAck = {2};
		final byte [] kClose = {5};

		final int kHaveToken = 1, kWantToken = 2, kAckReceived = 3, kClosed = 4;

		int state = kHaveToken, nextLength = 0;
		byte [] clientToken = null, serverToken = null;

		GssClient gss = null;
		String serverPrincipalName = "";
		String principal = connectionProperties.getProperty("SERVICEPRINCIPALNAME");
		if (principal != null) serverPrincipalName = principal;

		try
		{		    
			gss = GssClientFactory.create(serverPrincipalName);
			gss.initialize();
			clientToken = gss.initialToken(clientToken);

			// The client's timeout is set to 0 before any handshake bytes are sent; a
			// SocketException from that is ignored.
			try {networkClient.setTimeout(0);} catch (SocketException s) {}
			while (state < kClosed)
			{
				byte [] marker = null;
				switch (state)
				{
					case kHaveToken:
						marker = kOpen;
						nextLength = clientToken.length;
					break;
					default:
						// The server's token follows a 5-byte header in the response buffer
						serverToken = new byte[nextLength];
						System.arraycopy(secondCandidateProtocol.response.buffer, 5, serverToken, 0, nextLength);
						clientToken = gss.nextToken(serverToken, nextLength);
						// kClose is a default that the checks below overwrite, so in kWantToken
						// the token goes out with kAck instead.
						marker = kClose;
						nextLength = clientToken.length;
						if (state == kWantToken)
							marker = kAck;
						else
						if (state == kAckReceived)
							marker = kClose;
					break;
				}

				secondCandidateProtocol.sendBytes(marker, nextLength, clientToken);

				// After the kClose send no reply is read; the state simply advances to kClosed and
				// the loop ends.
				if (state != kAckReceived)
				{
					int response = secondCandidateProtocol.readByte();
					switch (response)
					{
						case 2:
							// A reply of 2 advances the state and reads the length of the next
							// server token, which the following round copies from the response
							// buffer.
							if (state == kHaveToken || state == kWantToken) 
							{state++; nextLength = secondCandidateProtocol.readInt();}
						break;
						default:
							secondCandidate.close();
							networkClient.close();
							throw exceptions.createException(7001);
					}
				}
				else
				{
					state++;
				}
			} // while state < kClosed
		}
		catch (GssException e)
		{
			// A GssException from the factory, initialize or token calls is wrapped after closing
			// this candidate's statement and client.
			secondCandidate.close();
			networkClient.close();
			throw exceptions.createException(e);
		}
	}

}
