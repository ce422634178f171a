/*
 * Answers DatabaseMetaData for a connection from facts on the driver side: the driver name and
 * version, the URL and user from the connection options, and capability flags, each passed on to
 * the BaseImplConnection. createResult turns plain Java rows into an in-memory result set, and
 * matches tests names against JDBC search patterns; both are for subclasses that gather rows from
 * the server. Catalogs come back as an empty result, and most other methods throw
 * Messages.notSupported.
 */
package com.ibm.optim.jdbc.hivebase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The DatabaseMetaData of a connection. Its results are built by the driver; a subclass finds
 * their rows on the server.
 */
public class BaseImplDatabaseMetaData implements DatabaseMetaData {

	/**
	 * The server-specific connection. The driver, options, capability answers and message factory
	 * are all read from it.
	 */
	protected final BaseImplConnection connection;

	public BaseImplDatabaseMetaData(BaseImplConnection connection) {
		this.connection = connection;
	}

	/**
	 * A result of the given columns (names and java.sql.Types) and rows.
	 */
	protected ResultSet createResult(String[] names, int[] types, List<Object[]> rows) {
		// Each column gets its name, its java.sql.Types code and a type name: string for VARCHAR
		// and int for any other type, so a BIGINT column is also named int. types must be at least
		// as long as names.
		ResultInfo columns = new ResultInfo();
		for (int i = 0; i < names.length; i++)
			columns.addColumn(new ColumnInfo(names[i], types[i], Types.VARCHAR == types[i] ? "string" : "int"));
		// Every cell is wrapped in a BaseValue; for example, rows [["default", 1]] give one row of
		// two values. An empty list gives the columns and no rows, which is what getCatalogs uses.
		List<BaseValue[]> values = new ArrayList<BaseValue[]>();
		for (Object[] row : rows) {
			BaseValue[] value = new BaseValue[row.length];
			for (int i = 0; i < row.length; i++) value[i] = new BaseValue(row[i]);
			values.add(value);
		}
		// The result has no statement and reports errors with the connection's message factory;
		// all its rows are already in memory.
		return new BaseResultSet(null, new BaseImplResultSet(columns, values), connection.exceptions);
	}

	/** True when name matches the JDBC pattern (% any characters, _ one); a null pattern matches all. */
	protected static boolean matches(String pattern, String name) {
		// A null pattern matches any name, as JDBC defines for search patterns.
		if (null == pattern) return true;
		StringBuilder regex = new StringBuilder();
		// Each % becomes .* and each _ becomes a dot, while every other character is quoted on its
		// own, so regex symbols such as . or $ are literal and a backslash is just a backslash.
		// For example, emp_% becomes \Qe\E\Qm\E\Qp\E..* and matches EMP1 and emp12, but not emp.
		for (char c : pattern.toCharArray())
			regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
		// matches() requires the whole name to fit, ignoring case; an empty pattern matches only
		// an empty name.
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}

	@Override
	public ResultSet getCatalogs() {
		// Always an empty result with one VARCHAR column, TABLE_CAT.
		return createResult(new String[] {"TABLE_CAT"}, new int[] {Types.VARCHAR}, new ArrayList<Object[]>());
	}

	@Override
	public Connection getConnection() {
		// Returns the BaseConnectionHandle the application holds, set by that handle's
		// constructor, not the implementation.
		return connection.baseConnection;
	}

	@Override
	public String getURL() {
		// The URL held by the connection's options.
		return connection.connectionProperties.url;
	}

	@Override
	public String getUserName() {
		// The USER property of the connection's options.
		return connection.connectionProperties.getProperty("USER");
	}

	@Override
	public String getDriverName() {
		// For example, Hive JDBC Driver for HiveDriver; the version is
		// MAJOR_VERSION.MINOR_VERSION, which is 1.0.
		return connection.driver.getName();
	}

	@Override
	public String getDriverVersion() {
		return connection.driver.getVersion();
	}

	/**
	 * The same numbers as the Driver methods, 1 and 0.
	 */
	public int getDriverMajorVersion() { return connection.driver.getMajorVersion(); }

	public int getDriverMinorVersion() { return connection.driver.getMinorVersion(); }

	/**
	 * The JDBC specification version is not reported, unlike the driver's own version.
	 */
	public int getJDBCMajorVersion() throws SQLException { throw Messages.notSupported(); }

	public int getJDBCMinorVersion() throws SQLException { throw Messages.notSupported(); }

	@Override
	public String getSQLKeywords() {
		// Joins the keywords with commas and no spaces, so {"A", "B"} gives A,B; a null array
		// gives an empty string.
		String[] keywords = connection.getSqlKeywords();
		return null == keywords ? "" : String.join(",", keywords);
	}

	@Override
	public boolean supportsSavepoints() {
		// The supports methods from here to supportsResultSetType ask the connection directly and
		// add no logic of their own.
		return connection.supportsSavepoints();
	}

	@Override
	public boolean supportsBatchUpdates() {
		return connection.supportsBatches();
	}

	@Override
	public boolean supportsGetGeneratedKeys() {
		return connection.supportsGeneratedKeys();
	}

	@Override
	public boolean supportsMultipleResultSets() {
		return connection.supportsMultipleResults();
	}

	@Override
	public boolean supportsResultSetType(int type) {
		return connection.supportsResultSetType(type);
	}

	/**
	 * The concurrency rule lives in BaseConnectionHandle, which accepts only CONCUR_READ_ONLY;
	 * this method throws.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw Messages.notSupported(); }

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		// The connection's current level, not a separate default.
		return connection.getTransactionIsolation();
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		// True for any level except TRANSACTION_NONE (0).
		return Connection.TRANSACTION_NONE != connection.getTransactionIsolation();
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// Only the one level the connection reports counts as supported. If it reports
		// TRANSACTION_READ_COMMITTED (2), asking about TRANSACTION_SERIALIZABLE (8) gives false.
		return level == connection.getTransactionIsolation();
	}

	/**
	 * Read-only state is not reported, as on the connection handle.
	 */
	public boolean isReadOnly() throws SQLException { throw Messages.notSupported(); }

	/**
	 * unwrap and isWrapperFor both throw, as the connection handle's do.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { throw Messages.notSupported(); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw Messages.notSupported(); }

	/**
	 * The remaining methods all throw Messages.notSupported, so callers must be ready for that
	 * exception from any of them.
	 */
	public boolean allProceduresAreCallable() throws SQLException { throw Messages.notSupported(); }
	public boolean allTablesAreSelectable() throws SQLException { throw Messages.notSupported(); }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw Messages.notSupported(); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw Messages.notSupported(); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw Messages.notSupported(); }
	public boolean deletesAreDetected(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw Messages.notSupported(); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getAttributes(String p1, String p2, String p3, String p4) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getBestRowIdentifier(String p1, String p2, String p3, int p4, boolean p5) throws SQLException { throw Messages.notSupported(); }
	/**
	 * The catalog term and separator throw while getCatalogs returns an empty result, so
	 * getCatalogs is the only answer about catalogs.
	 */
	public String getCatalogSeparator() throws SQLException { throw Messages.notSupported(); }
	public String getCatalogTerm() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getClientInfoProperties() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getColumnPrivileges(String p1, String p2, String p3, String p4) throws SQLException { throw Messages.notSupported(); }
	/**
	 * This class builds no column listing; a subclass that overrides getColumns can build one with
	 * createResult and matches.
	 */
	public java.sql.ResultSet getColumns(String p1, String p2, String p3, String p4) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getCrossReference(String p1, String p2, String p3, String p4, String p5, String p6) throws SQLException { throw Messages.notSupported(); }
	/**
	 * The server's product name and version are not reported; getDriverName and getDriverVersion
	 * describe the driver only.
	 */
	public int getDatabaseMajorVersion() throws SQLException { throw Messages.notSupported(); }
	public int getDatabaseMinorVersion() throws SQLException { throw Messages.notSupported(); }
	public String getDatabaseProductName() throws SQLException { throw Messages.notSupported(); }
	public String getDatabaseProductVersion() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getExportedKeys(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public String getExtraNameCharacters() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getFunctionColumns(String p1, String p2, String p3, String p4) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getFunctions(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Neither an identifier quote string nor extra name characters are reported.
	 */
	public String getIdentifierQuoteString() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getImportedKeys(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getIndexInfo(String p1, String p2, String p3, boolean p4, boolean p5) throws SQLException { throw Messages.notSupported(); }
	/**
	 * None of the getMax limits, from here through getMaxUserNameLength, is reported.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxCatalogNameLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxCharLiteralLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxColumnNameLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxColumnsInGroupBy() throws SQLException { throw Messages.notSupported(); }
	public int getMaxColumnsInIndex() throws SQLException { throw Messages.notSupported(); }
	public int getMaxColumnsInOrderBy() throws SQLException { throw Messages.notSupported(); }
	public int getMaxColumnsInSelect() throws SQLException { throw Messages.notSupported(); }
	public int getMaxColumnsInTable() throws SQLException { throw Messages.notSupported(); }
	public int getMaxConnections() throws SQLException { throw Messages.notSupported(); }
	public int getMaxCursorNameLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxIndexLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxProcedureNameLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxRowSize() throws SQLException { throw Messages.notSupported(); }
	public int getMaxSchemaNameLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxStatementLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxStatements() throws SQLException { throw Messages.notSupported(); }
	public int getMaxTableNameLength() throws SQLException { throw Messages.notSupported(); }
	public int getMaxTablesInSelect() throws SQLException { throw Messages.notSupported(); }
	public int getMaxUserNameLength() throws SQLException { throw Messages.notSupported(); }
	/**
	 * The numeric, string, system and time/date function lists are not reported.
	 */
	public String getNumericFunctions() throws SQLException { throw Messages.notSupported(); }
	/**
	 * Key, index and privilege listings throw as well.
	 */
	public java.sql.ResultSet getPrimaryKeys(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getProcedureColumns(String p1, String p2, String p3, String p4) throws SQLException { throw Messages.notSupported(); }
	public String getProcedureTerm() throws SQLException { throw Messages.notSupported(); }
	/**
	 * There are no procedure listings, in line with the connection handle, whose prepareCall forms
	 * all throw.
	 */
	public java.sql.ResultSet getProcedures(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getPseudoColumns(String p1, String p2, String p3, String p4) throws SQLException { throw Messages.notSupported(); }
	public int getResultSetHoldability() throws SQLException { throw Messages.notSupported(); }
	public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException { throw Messages.notSupported(); }
	public int getSQLStateType() throws SQLException { throw Messages.notSupported(); }
	public String getSchemaTerm() throws SQLException { throw Messages.notSupported(); }
	/**
	 * Schemas are not listed, though the connection handle's getSchema returns the current
	 * database name.
	 */
	public java.sql.ResultSet getSchemas() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getSchemas(String p1, String p2) throws SQLException { throw Messages.notSupported(); }
	public String getSearchStringEscape() throws SQLException { throw Messages.notSupported(); }
	public String getStringFunctions() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getSuperTables(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getSuperTypes(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public String getSystemFunctions() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getTablePrivileges(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	/**
	 * This class lists neither table types nor tables; a subclass that lists tables can filter
	 * their names with matches.
	 */
	public java.sql.ResultSet getTableTypes() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getTables(String p1, String p2, String p3, String[] p4) throws SQLException { throw Messages.notSupported(); }
	public String getTimeDateFunctions() throws SQLException { throw Messages.notSupported(); }
	/**
	 * There is no type listing, and results built by createResult name column types only string or
	 * int.
	 */
	public java.sql.ResultSet getTypeInfo() throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getUDTs(String p1, String p2, String p3, int[] p4) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getVersionColumns(String p1, String p2, String p3) throws SQLException { throw Messages.notSupported(); }
	/**
	 * The questions on visibility and detection of inserts, updates and deletes throw for any
	 * result set type passed.
	 */
	public boolean insertsAreDetected(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean isCatalogAtStart() throws SQLException { throw Messages.notSupported(); }
	public boolean locatorsUpdateCopy() throws SQLException { throw Messages.notSupported(); }
	public boolean nullPlusNonNullIsNull() throws SQLException { throw Messages.notSupported(); }
	/**
	 * None of the four nullsAreSorted methods reports null ordering.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException { throw Messages.notSupported(); }
	public boolean nullsAreSortedAtStart() throws SQLException { throw Messages.notSupported(); }
	public boolean nullsAreSortedHigh() throws SQLException { throw Messages.notSupported(); }
	public boolean nullsAreSortedLow() throws SQLException { throw Messages.notSupported(); }
	public boolean othersDeletesAreVisible(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean othersInsertsAreVisible(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean othersUpdatesAreVisible(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean ownDeletesAreVisible(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean ownInsertsAreVisible(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean ownUpdatesAreVisible(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * Identifier case rules are not reported, quoted or unquoted.
	 */
	public boolean storesLowerCaseIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw Messages.notSupported(); }
	/**
	 * The ANSI-92 and SQL grammar levels throw, so the dialect cannot be learned here.
	 */
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsANSI92FullSQL() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw Messages.notSupported(); }
	/**
	 * The SQL feature questions from here on throw the same way, including those on group by,
	 * joins, subqueries and unions.
	 */
	public boolean supportsColumnAliasing() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsConvert() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsConvert(int p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCoreSQLGrammar() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsFullOuterJoins() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsGroupBy() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsGroupByUnrelated() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsLikeEscapeClause() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsLimitedOuterJoins() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsMultipleOpenResults() throws SQLException { throw Messages.notSupported(); }
	/**
	 * These transaction questions throw, as do the cursor and statement questions across commit
	 * and rollback. supportsTransactions, supportsTransactionIsolationLevel and
	 * getDefaultTransactionIsolation are the only answers about transactions.
	 */
	public boolean supportsMultipleTransactions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsNamedParameters() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsNonNullableColumns() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsOrderByUnrelated() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsOuterJoins() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsPositionedDelete() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsPositionedUpdate() throws SQLException { throw Messages.notSupported(); }
	/**
	 * Holdability is not reported here or on the connection handle.
	 */
	public boolean supportsResultSetHoldability(int p1) throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSelectForUpdate() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsStatementPooling() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw Messages.notSupported(); }
	/**
	 * Stored procedure support is not reported.
	 */
	public boolean supportsStoredProcedures() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSubqueriesInExists() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSubqueriesInIns() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsTableCorrelationNames() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsUnion() throws SQLException { throw Messages.notSupported(); }
	public boolean supportsUnionAll() throws SQLException { throw Messages.notSupported(); }
	public boolean updatesAreDetected(int p1) throws SQLException { throw Messages.notSupported(); }
	/**
	 * File usage is not reported either.
	 */
	public boolean usesLocalFilePerTable() throws SQLException { throw Messages.notSupported(); }
	public boolean usesLocalFiles() throws SQLException { throw Messages.notSupported(); }
}
