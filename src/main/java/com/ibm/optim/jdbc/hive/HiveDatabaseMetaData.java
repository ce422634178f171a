package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hivebase.BaseImplDatabaseMetaData;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DatabaseMetaData of a Hive connection: its schemas are Hive's databases, found with the
 * protocol's show, and the columns of a table come from its describe.
 */
public class HiveDatabaseMetaData extends BaseImplDatabaseMetaData {

	private final HiveImplConnection hive;

	public HiveDatabaseMetaData(HiveImplConnection connection) {
		super(connection);
		hive = connection;
	}

	/** A statement that reads the result of show or describe. */
	private HiveStatement2 statement() throws SQLException {
		HiveStatement2 statement = (HiveStatement2) hive.createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		statement.connection = hive;
		statement.queryType = 2;
		return statement;
	}

	/** The names that the protocol's show gives and that match the pattern. */
	private List<String> show(String what, String pattern) throws SQLException {
		ArrayList<String> names = new ArrayList<String>();
		statement().serverImpl.show(what, names);
		names.removeIf(name -> !matches(pattern, name));
		return names;
	}

	/** The schemas that match the pattern; with UseCurrentSchema, no pattern means the current one. */
	private List<String> schemas(String pattern) throws SQLException {
		if (null == pattern && hive.useCurrentSchema) return Arrays.asList(hive.currentSchema);
		return show("databases", pattern);
	}

	@Override
	public String getDatabaseProductName() {
		return hive.productName;
	}

	@Override
	public String getDatabaseProductVersion() {
		return hive.serverVersion;
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String schema : show("databases", schemaPattern)) rows.add(new Object[] {schema, null});
		return createResult(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, new int[] {Types.VARCHAR, Types.VARCHAR}, rows);
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		if (null == types || Arrays.asList(types).contains("TABLE"))
			for (String schema : schemas(schemaPattern))
				for (String table : show("tables in " + schema, tableNamePattern))
					rows.add(new Object[] {null, schema, table, "TABLE", null, null, null, null, null, null});
		String[] names = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
			"TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
		int[] columnTypes = new int[names.length];
		Arrays.fill(columnTypes, Types.VARCHAR);
		return createResult(names, columnTypes, rows);
	}

	/**
	 * The columns of the matching tables, from describe; their types are mapped as ColumnType maps
	 * Hive's type names, and a type that it does not take is OTHER.
	 */
	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String schema : schemas(schemaPattern))
			for (String table : show("tables in " + schema, tableNamePattern)) {
				ArrayList<String> names = new ArrayList<String>(), types = new ArrayList<String>(), comments = new ArrayList<String>();
				HiveStatement2 statement = statement();
				statement.serverImpl.describeTable(schema + "." + table, names, types, comments, false);
				for (int i = 0; i < names.size(); i++) {
					if (!matches(columnNamePattern, names.get(i))) continue;
					String[] type = types.get(i).split("[(),]");
					byte[] signature = type[0].trim().getBytes(StandardCharsets.US_ASCII);
					int typeLength = type.length > 1 ? Integer.parseInt(type[1].trim()) : 0;
					int dataType = Types.OTHER, size = 0;
					String typeName = types.get(i);
					try {
						ColumnType column = new ColumnType(i + 1, names.get(i), signature, signature.length, statement, typeLength);
						dataType = column.sqlType;
						size = column.precision;
						typeName = column.typeName;
					} catch (SQLException e) {
						// a type that the driver cannot read stays OTHER
					}
					rows.add(new Object[] {null, schema, table, names.get(i), dataType, typeName, size, null, null, 10, 1,
						comments.get(i), null, null, null, null, i + 1, "YES", null, null, null, null, "NO", "NO"});
				}
			}
		String[] columnNames = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
			"COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
			"SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG",
			"SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
		int[] columnTypes = new int[columnNames.length];
		Arrays.fill(columnTypes, Types.VARCHAR);
		for (int i : new int[] {4, 6, 7, 8, 9, 10, 13, 14, 15, 16, 21}) columnTypes[i] = Types.INTEGER;
		return createResult(columnNames, columnTypes, rows);
	}
}
