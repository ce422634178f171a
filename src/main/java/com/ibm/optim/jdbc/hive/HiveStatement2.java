package com.ibm.optim.jdbc.hive;

import com.ibm.optim.hiveutil.FeatureInfo;
import com.ibm.optim.hiveutil.StringUtil;
import com.ibm.optim.jdbc.hive.hdpt.HiveProtocolSession;
import com.ibm.optim.jdbc.hive.hiveServer1.Hive1Session;
import com.ibm.optim.jdbc.hive.hiveServer2.HiveStatementProtocol;
import com.ibm.optim.jdbc.hive.network.NetworkClient;
import com.ibm.optim.jdbc.hivebase.BaseStatement;
import com.ibm.optim.jdbc.hivebase.BaseImplStatement;
import com.ibm.optim.jdbc.hivebase.BaseValue;
import com.ibm.optim.jdbc.hivebase.Messages;
import com.ibm.optim.jdbc.hivebase.ParameterRow;
import com.ibm.optim.jdbc.hivebase.ParameterValue;
import com.ibm.optim.jdbc.hivebase.ResultInfo;
import com.ibm.optim.jdbc.hivebase.SqlStatement;

import java.sql.SQLException;
import java.sql.Types;

public class HiveStatement2 extends BaseImplStatement {
    /**
     * The version of this source file.
     */
    private static String footprint = "$Revision: #8 $";

    /**
     * The connection to the backend that owns this statement.
     */
    public NetworkClient session;

    /**
     * The SQL string to be executed.
     */
    public String sql;

    /**
     * A reference to the currently active ResultSet.
     */
    public ResultInfo resultSet;

    byte[] buffer;

    /**
     * This statement's query type: 2 for statements that return rows, 3 otherwise.
     */
    public int queryType;
    /**
     * The query type saved for restoring it when parameter rows are loaded.
     */
    int savedQueryType;
    /**
     * Indicates that a parameter row is waiting to be expanded into the SQL string.
     */
    boolean pendingFetch;

    /**
     * place holder for errors as they are found while preparing to fetch
     */
    SQLException lastError;

    /**
     * The protocol implementation for the server type.
     */
    public HiveBaseProtocol serverImpl;

    /** The object used to hold messages */
    protected Messages messages;

    /**
     * Constructor
     *
     * @param messages
     *            The object used to hold messages.
     */
    protected HiveStatement2(NetworkClient session, int resultSetType, int resultSetConcurrency,
                             Messages messages, int localServerType) {
        this.session = session;
        // Any other localServerType leaves serverImpl null, so the calls made through it would
        // fail.
        if (1 == localServerType) {
            this.serverImpl = new Hive1Session(session, this);
        } else if (2 == localServerType) {
            this.serverImpl = new HiveStatementProtocol(session, this);
        } else if (3 == localServerType) {
            this.serverImpl = new HiveProtocolSession(session, this);
        }
        buffer = new byte[32];
        this.messages = messages;
    }

    @Override
    public void execute() throws SQLException {
        boolean isUseStatement = false;
        String useSchema = null;
        lastError = null;
        // The parameter values are expanded before trimming, because loadRowValues replaces sql.
        // queryType is restored here because takeQueryType may have reset it to 1.
        if (pendingFetch) {
            queryType = savedQueryType;
            loadRowValues();
        }
        /*
         * Fix the sql string. Strip leading and trailing whitespace characters
         * and remove the trailing semicolon if present
         */
        sql = sql.trim();
        // sql must be non-empty after trimming, or charAt(-1) throws. Only one trailing semicolon
        // is removed, so "select 1;;" becomes "select 1;".
        if (';' == sql.charAt(sql.length() - 1)) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        // remember the schema named by a "USE schema" statement
        if (sql.length() > 4 && ('U' == sql.charAt(0) || 'u' == sql.charAt(0))
                && ('S' == sql.charAt(1) || 's' == sql.charAt(1))
                && ('E' == sql.charAt(2) || 'e' == sql.charAt(2))
                && Character.isWhitespace(sql.charAt(3))) {
            isUseStatement = true;
            useSchema = sql.substring(4).trim();
        }
        // If executeSql throws, currentSchema is left unchanged.
        serverImpl.executeSql(sql);
        if (2 == queryType && null == resultSet) {
            serverImpl.fetchSchema();
        } else if (isUseStatement) {
            ((HiveImplConnection) super.connection).currentSchema = useSchema;
        }
    }

    /**
     * Returns the query type and resets it to 1.
     */
    @Override
    public int takeQueryType() throws SQLException {
        // Returns the type once. Later calls return 1 until setStatement or a pending fetch sets
        // it again.
        int rc = queryType;
        queryType = 1;
        return rc;
    }

    /**
     * Get the resultSet associated with this statement, running the query
     * with all parameters set to null and no rows returned if none is known yet.
     */
    @Override
    public ResultInfo describe(ResultInfo info) throws SQLException {

        // When info is given or a resultSet is already known, no query is run and resultSet is
        // returned, even if it is null.
        if (null == resultSet && null == info) {
            int columnCount = super.sqlStatement.getParameterCount();
            for (int i = 0; i < columnCount; i++) {
                // Every parameter is left as the literal null after this, and loadRowValues
                // replaces them before the next execution with a pending fetch.
                super.sqlStatement.setParameter(i, "null");
            }
            // execute a select from the modified query
            String zeroRecordQuery = "select * from (" + super.sqlStatement.getSql() + ") T_aLiAs347 where 0 = 1";
            lastError = null;
            serverImpl.executeSql(zeroRecordQuery);
            serverImpl.fetchSchema();
        }

        return resultSet;
    }

    /**
     * Create a new Statement.
     *
     * @return the newly created statement.
     */
    @Override
    public BaseStatement createStatement() throws SQLException {
        return new HiveStatement(this);
    }

    @Override
    public int getRowCount() throws SQLException {
        // -1 follows the JDBC convention for an unknown row count.
        return -1;
    }

    @Override
    public int getIsolationLevel(String level) {
        return 4;
    }

    @Override
    public void closeCursor() throws SQLException {
    }

    @Override
    public boolean hasMoreResults() {
        return false;
    }

    @Override
    public void readOutputParameters() throws SQLException {
        // do nothing in Hive, return parameters are not supported
    }

    @Override
    public void processCancelResponse() throws SQLException {
        System.out.println("Executing stmt.processCancelResponse()");
        serverImpl.closeStatement();
    }

    @Override
    public ResultInfo getParameterInfo() throws SQLException {
        return null;
    }

    /**
     * Does this connection support the setLobFetchMode method.
     *
     * @return Whether the set method works with this connection or not.
     */
    @Override
    public boolean supportsLobFetchMode() {
        return false;
    }

    /**
     * Does this connection support the setLobInputMode method.
     *
     * @return Whether the set method works with this connection or not.
     */
    @Override
    public boolean supportsLobInputMode() {
        return false;
    }

    @Override
    public boolean isSupported(FeatureInfo feature) {
        return false;
    }

    /**
     * Creates a new statement and registers it with the connection.
     *
     * @return the newly created statement.
     */
    @Override
    public BaseStatement createMetaDataStatement(int i) throws SQLException {
        // Registers the new statement in the same way as attachStatement, and the argument i is
        // not used.
        HiveStatement statement = (HiveStatement) createStatement();
        ((HiveImplConnection) super.connection).firstCandidate = statement;
        return statement;
    }

    @Override
    public void setPendingFetch() throws SQLException {
        pendingFetch = true;
    }

    @Override
    public void addParameterRow(final ParameterRow table) throws SQLException {
        // The row itself is not stored here; only the pending flag is set.
        setPendingFetch();
    }

    /**
     * Set the current statement definition and categorize it by its first keyword.
     *
     * @param command
     *            The statement with the query to be executed.
     */
    @Override
    public void setStatement(SqlStatement command) throws SQLException {

        // set the queryType according to the first keyword of the SQL string.
        // the following are the only keywords our parser recognizes.
        // When in doubt, set it as "OTHER"
        // to prevent Statement.executeXXX methods return query results.
        final String keyword = command.getFirstKeyword();
        final char[] sqlat2 = StringUtil.getChars(keyword);
        boolean startWith_SELECT, startWith_SHOW, startWith_DESCRIBE, startWith_SET;
        // A keyword matches only when its whole length matches, ignoring case. So "selects" is not
        // treated as SELECT.
        startWith_SELECT = (6 == keyword.length() && ('S' == sqlat2[0] || 's' == sqlat2[0])
                && ('E' == sqlat2[1] || 'e' == sqlat2[1]) &&
                ('L' == sqlat2[2] || 'l' == sqlat2[2]) && ('E' == sqlat2[3] || 'e' == sqlat2[3])
                && ('C' == sqlat2[4] || 'c' == sqlat2[4]) && ('T' == sqlat2[5] || 't' == sqlat2[5]));
        startWith_SHOW = (4 == keyword.length() && ('S' == sqlat2[0] || 's' == sqlat2[0])
                && ('H' == sqlat2[1] || 'h' == sqlat2[1]) &&
                ('O' == sqlat2[2] || 'o' == sqlat2[2]) && ('W' == sqlat2[3] || 'w' == sqlat2[3]));
        startWith_DESCRIBE = (8 == keyword.length() && ('D' == sqlat2[0] || 'd' == sqlat2[0])
                && ('E' == sqlat2[1] || 'e' == sqlat2[1]) &&
                ('S' == sqlat2[2] || 's' == sqlat2[2]) && ('C' == sqlat2[3] || 'c' == sqlat2[3])
                && ('R' == sqlat2[4] || 'r' == sqlat2[4]) && ('I' == sqlat2[5] || 'i' == sqlat2[5])
                && ('B' == sqlat2[6] || 'b' == sqlat2[6]) && ('E' == sqlat2[7] || 'e' == sqlat2[7]));
        startWith_SET = (3 == keyword.length() && ('S' == sqlat2[0] || 's' == sqlat2[0])
                && ('E' == sqlat2[1] || 'e' == sqlat2[1]) &&
                ('T' == sqlat2[2] || 't' == sqlat2[2]));

        // when in doubt, set it as "other" to preventing potential unwanted
        // fetchAll from happening
        if (startWith_SELECT || startWith_SHOW || startWith_DESCRIBE || startWith_SET) {
            queryType = 2;
        } else {
            queryType = 3;
        }

        // This copy lets execute restore the type after takeQueryType has reset it.
        savedQueryType = queryType;
        // Clearing resultSet makes describe run the zero-row query again for the new statement.
        resultSet = null;
        this.sql = command.getSql();
        super.setStatement(command);
    }

    /**
     * Registers the statement with the connection and passes on the fetch size,
     * the protocol implementation and the current resultSet.
     */
    @Override
    public void attachStatement(BaseStatement statement) throws SQLException {
        ((HiveImplConnection) super.connection).firstCandidate = (HiveStatement) statement;
        ((HiveStatement) statement).fetchSize = (super.fetchSize > 0) ? super.fetchSize : 1024;
        ((HiveStatement) statement).serverImpl = serverImpl;
        ((HiveStatement) statement).resultSet = resultSet;
    }

    /**
     * Wraps the string in single quotes. Single quotes, double quotes and
     * backslashes inside it are escaped with a backslash.
     * @param theString
     *            String to be quoted
     * @return the quoted string
     */
    private final String quoteString(String theString) {
        final int len = theString.length() ;
        final char[]  sqlat = StringUtil.getChars(theString);
        StringBuilder theQuotedString = null ;
        int offset = StringUtil.getOffset(theString);
        int  i = offset  ;
        final int   len2 = len + offset ;
        boolean needConvert = true ;
        int newLen = 0 ;
        while (needConvert) {
            needConvert = false ;
            for (; i < len2; i++) {
                char ch ;
                if ('\''==(ch=sqlat[i]) || '"'==ch || '\\'==(ch)) {
                    needConvert = true ;
                    break ;
                }
            }
            if (needConvert && i <= len2) {
                if (theQuotedString==null) {
                    // The capacity allows for the two quotes and some escapes. For len 8 it is
                    // 8+2+2=12, and the builder grows if more are needed.
                    theQuotedString = new StringBuilder(len+(len>>2)+2) ;
                    theQuotedString.append('\'') ;
                    theQuotedString.append(theString) ;
                    newLen ++ ;
                }
                
                // newLen counts the leading quote plus every backslash inserted so far, so
                // i+newLen-offset maps the array index to the builder position. For a'b with
                // offset 0, the quote at i=1 gets its backslash at 1+1-0=2.
                theQuotedString.insert(i+newLen-offset, '\\') ;
                newLen ++ ;
                // Moves past the character just escaped so the next scan does not match it again.
                i ++ ;
            }
        }
        
        if (null==theQuotedString) {
            theQuotedString = new StringBuilder(len+(len>>2)+2) ;
            theQuotedString.append('\'') ;
            theQuotedString.append(theString) ;
        }
        theQuotedString.append('\'') ;
        return theQuotedString.toString() ;
    }


    /**
     * Expands the values of the first parameter row into the SQL string.
     */
    private final void loadRowValues() throws SQLException {
        if (null == super.parameterRows) {
            return;
        }
        // Get the next block of data
        final ParameterRow parameterRow = super.parameterRows.elementAt(0);
        if (null == parameterRow) {
            return;
        }

        // for every parameter, copy in the value
        final int lastCol = super.sqlStatement.getParameterCount();
        for (int i=1; i<=lastCol; i++) {
            // Values are read with 1-based indexes, but setParameter below takes 0-based ones.
            final ParameterValue crv = parameterRow.getValue(i, 1);
            String valString = null;
            if (crv.isNull()) {
                // For serverType 2, a null CHAR, VARCHAR or LONGVARCHAR value becomes the SQL text
                // '\\N', which is a backslash-escaped \N. Other nulls become the keyword null.
                if (2 == ((HiveImplConnection) super.connection).serverType 
                        && (crv.sqlType==Types.CHAR || crv.sqlType==Types.VARCHAR || crv.sqlType==Types.LONGVARCHAR)) {
                    // need to escape "\N" 
                    valString = "'\\\\N'";
                } else {
                    valString = "null";
                }
            } else if (BaseValue.TEXT == crv.getObject().getTypeCode()) {
                valString = quoteString(crv.getObject().getText()) ;
            } else {
                switch (crv.sqlType)
                {
                    case Types.LONGNVARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        valString = quoteString(crv.getString(Integer.MAX_VALUE,messages));
                        break;  
                    case Types.BIT:
                    case Types.BOOLEAN:
                        valString = (crv.getBoolean(messages) ? "true" : "false");
                        break;
                    case Types.TINYINT:
                    case Types.SMALLINT:
                        valString = "" + crv.getShort(messages);
                        break;
                    case Types.BIGINT:
                        valString = "" + crv.getLong(messages);
                        break;
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY:
                        valString = "cast(" + quoteString(crv.getString(Integer.MAX_VALUE,messages)) + " as binary)" ;
                        break ;
                    case Types.NUMERIC: 
                    case Types.DECIMAL:
                        valString = crv.getBigDecimal(messages).toString();
                        break;
                    case Types.INTEGER:
                        valString = "" + crv.getInt(messages);
                        break;
                    case Types.FLOAT:
                    case Types.REAL:
                        // Uses Java float formatting, so 1e10f gives 1.0E10.
                        valString = "" + crv.getFloat(messages);
                        break;
                    case Types.DOUBLE:
                        valString = "" + crv.getDouble(messages);
                        break;
                    case Types.DATE:
                        valString = "'" + crv.getDate(messages).toString() + "'";
                        break;
                    case Types.TIME:
                    // TIME values also go through getTimestamp, so they are written with a date
                    // part.
                    case Types.TIMESTAMP:
                        valString = "'" + crv.getTimestamp(messages).toString() + "'";
                        break ;
                    default:
                        // Any sqlType not listed above fails the whole row with message 6024.
                        throw messages.createException(6024);
                }
            }
            super.sqlStatement.setParameter(i-1, valString);
        }
        // Rebuilds sql from the statement with the values filled in, replacing the previous text.
        sql = super.sqlStatement.getSql() ;
    }



}
