/*
 * Tests DatabaseMetaData listings of schemas, tables and columns, on both hs2 and hs1 connections,
 * against two schemas created once before the tests, and how DatabaseName with UseCurrentSchema
 * narrows them.
 */
package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseMetaDataTest {

	@BeforeClass
	public static void createSchemas() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			// "if not exists" lets a rerun reuse the schemas and tables left by an earlier run.
			StandIn.run(c, "create database if not exists meta_a", "create database if not exists meta_b",
				"create table if not exists meta_a.alpha (id int, name varchar(20), price decimal(8,2))",
				"create table if not exists meta_b.beta (id bigint, at timestamp)");
		}
	}

	/**
	 * Reads the named column of each remaining row, leaving the result set at its end.
	 */
	private static List<String> column(ResultSet r, String label) throws SQLException {
		List<String> values = new ArrayList<String>();
		while (r.next()) values.add(r.getString(label));
		return values;
	}

	@Test
	public void listsSchemasTablesAndColumns() throws SQLException {
		for (Connection c : new Connection[] {StandIn.hs2(""), StandIn.hs1("")}) {
			// try (c) closes each connection after its round; both connections are opened when the
			// array is built, before the first round.
			try (c) {
				DatabaseMetaData m = c.getMetaData();
				List<String> schemas = column(m.getSchemas(), "TABLE_SCHEM");
				assertTrue(schemas.toString(), schemas.contains("meta_a") && schemas.contains("meta_b") && schemas.contains("default"));
				// The pattern meta% is expected to match just the two created schemas, in name
				// order.
				assertEquals(List.of("meta_a", "meta_b"), column(m.getSchemas(null, "meta%"), "TABLE_SCHEM"));
				// In a JDBC pattern _ matches any one character, so meta_% covers meta_a and
				// meta_b; tables are expected ordered by schema, then name.
				ResultSet tables = m.getTables(null, "meta_%", null, null);
				assertTrue(tables.next());
				assertEquals("meta_a", tables.getString("TABLE_SCHEM"));
				assertEquals("alpha", tables.getString("TABLE_NAME"));
				assertEquals("TABLE", tables.getString("TABLE_TYPE"));
				assertTrue(tables.next());
				// Column 3 of getTables is TABLE_NAME, and columns 2 and 4 of getColumns are
				// TABLE_SCHEM and COLUMN_NAME, so reads by position match those by label.
				assertEquals("beta", tables.getString(3));
				assertFalse(tables.next());
				assertEquals(List.of("alpha"), column(m.getTables(null, null, "al%", new String[] {"TABLE"}), "TABLE_NAME"));
				ResultSet columns = m.getColumns(null, "meta_a", "alpha", "%");
				assertTrue(columns.next());
				assertEquals("id", columns.getString("COLUMN_NAME"));
				assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
				assertEquals(1, columns.getInt("ORDINAL_POSITION"));
				assertTrue(columns.next());
				assertEquals("name", columns.getString(4));
				assertEquals("meta_a", columns.getString(2));
				assertTrue(columns.next());
				assertEquals("price", columns.getString(4));
				assertFalse(columns.next());
			}
		}
	}

	@Test
	public void keepsToTheCurrentSchemaWhenAsked() throws SQLException {
		try (Connection c = StandIn.hs2(";DatabaseName=meta_b;UseCurrentSchema=true")) {
			// With UseCurrentSchema=true a null schema pattern means meta_b alone, and its columns
			// come in table order, id then at.
			assertEquals(List.of("beta"), column(c.getMetaData().getTables(null, null, "%", null), "TABLE_NAME"));
			assertEquals(List.of("id", "at"), column(c.getMetaData().getColumns(null, null, "%", null), "COLUMN_NAME"));
		}
		try (Connection c = StandIn.hs2(";DatabaseName=meta_b")) {
			// Without UseCurrentSchema a null schema pattern spans all schemas, so alpha from
			// meta_a appears.
			assertTrue(column(c.getMetaData().getTables(null, null, "%", null), "TABLE_NAME").contains("alpha"));
		}
	}
}
