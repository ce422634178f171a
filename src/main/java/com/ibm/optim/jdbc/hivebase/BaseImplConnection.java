package com.ibm.optim.jdbc.hivebase;

import com.ibm.optim.jdbc.extensions.DDBulkLoad;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The server-specific side of a connection: the JDBC connection (BaseConnectionHandle) calls these
 * methods.
 */
public abstract class BaseImplConnection extends BaseConnection {

	public ConnectionOptions connectionProperties;

	/** The JDBC connection over this one. */
	public Connection baseConnection;

	protected BaseDriver driver;

	protected boolean opening;

	protected boolean resetPending;

	public abstract void open() throws SQLException;

	/** The database named by the DatabaseName property. */
	public String getDatabaseName() {
		return databaseName;
	}

	protected abstract void addDriverProperties(DriverPropertyList propertyList);

	protected abstract BaseImplSession getImplSession() throws SQLException;

	protected abstract BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

	public abstract BaseImplDatabaseMetaData createMetaData() throws SQLException;

	public abstract SqlStatement createSqlParser();

	public abstract String translateSql(String sql);

	/** Puts the SQL of sql, as the server takes it, into s2. */
	public void processSql(BaseSql sql, BaseSql s2) throws SQLException {
		s2.text = translateSql(sql.text);
	}

	public abstract void processCall(BaseSql sql, BaseConnection conn, BaseCall call) throws SQLException;

	/** A value of the given type code for a result; this base knows no codes. */
	public BaseValue createWrapper(int type, BaseImplResultSet resultSet) {
		return new BaseValue(context, type);
	}

	public abstract DDBulkLoad createBulkLoad() throws SQLException;

	public abstract void resetState() throws SQLException;

	public abstract void checkConnection() throws SQLException;

	public abstract Socket getSocket();

	protected abstract String getServerCharset() throws SQLException;

	protected abstract void executeSql(String sql) throws SQLException;

	protected abstract boolean executeDirect(String sql, String dsn) throws SQLException;

	protected abstract void commitTransaction() throws SQLException;

	protected abstract void rollbackTransaction() throws SQLException;

	protected abstract void checkTransactionMode() throws SQLException;

	protected abstract void closeTransaction() throws SQLException;

	protected abstract int getTransactionIsolation() throws SQLException;

	protected abstract void setTransactionIsolation(int level) throws SQLException;

	/** 1: auto-commit may be turned on, 2: off, 3: both. */
	public abstract int getCommitMode();

	/** True when auto-commit is a setting of the driver alone and is never sent to the server. */
	public abstract boolean ignoresAutoCommit();

	protected abstract void createSavepoint(String savepointName) throws SQLException;

	protected abstract void releaseSavepoint(String name) throws SQLException;

	protected abstract void rollbackToSavepoint(String name) throws SQLException;

	public abstract void setClientInfoProperties(Properties props) throws SQLException;

	public abstract String getClientInfo(String key) throws SQLException;

	public abstract void setClientInfoValue(String name, Object value) throws SQLException;

	protected abstract String[] getSqlKeywords();

	public abstract boolean supportsCatalogQueries();

	protected abstract boolean supportsResultSetType(int type);

	public abstract boolean supportsSavepoints();

	protected abstract boolean supportsBatches();

	public abstract boolean supportsGeneratedKeys();

	public abstract boolean supportsMultipleResults();

	public abstract boolean isHadapt();

	/** True when the results of DatabaseMetaData are built by the driver. */
	protected abstract boolean usesLocalMetadata();
}
