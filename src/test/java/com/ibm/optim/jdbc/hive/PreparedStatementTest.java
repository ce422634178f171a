package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.junit.Test;

public class PreparedStatementTest {

	private static final String TRICKY = "it's a \"quote\" and a \\ backslash";

	private void roundTrip(Connection c, String table) throws SQLException {
		StandIn.run(c, "drop table if exists " + table, "create table " + table + " (id int, name string, amount double,"
			+ " ts timestamp, flag boolean, big bigint, small smallint)");
		PreparedStatement insert = c.prepareStatement("insert into " + table + " values (?, ?, ?, ?, ?, ?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, TRICKY);
		insert.setDouble(3, 2.5);
		insert.setTimestamp(4, Timestamp.valueOf("2024-03-04 05:06:07"));
		insert.setBoolean(5, true);
		insert.setLong(6, 123456789012L);
		insert.setShort(7, (short) 12);
		insert.executeUpdate();
		// With every value cleared, the next execution is expected to fail with vendor code 6005.
		insert.clearParameters();
		try {
			insert.executeUpdate();
			fail();
		} catch (SQLException e) {
			assertEquals(6005, e.getErrorCode());
		}
		insert.setInt(1, 2);
		insert.setNull(2, Types.VARCHAR);
		// Columns 3 to 7 get NULL declared as INTEGER even though they are double, timestamp,
		// boolean, bigint and smallint, and the row is still expected to hold NULLs.
		for (int i = 3; i <= 7; i++) insert.setNull(i, Types.INTEGER);
		insert.executeUpdate();
		PreparedStatement select = c.prepareStatement("select id, name, amount, ts, flag, big, small from " + table
			+ " where name = ? or id = ? order by id");
		select.setString(1, TRICKY);
		// setObject with an Integer binds id = 2, so row 1 matches by name and row 2 by id.
		select.setObject(2, 2);
		ResultSet r = select.executeQuery();
		assertTrue(r.next());
		assertEquals(TRICKY, r.getString(2));
		assertEquals(2.5, r.getDouble(3), 0);
		assertEquals(Timestamp.valueOf("2024-03-04 05:06:07"), r.getTimestamp(4));
		assertTrue(r.getBoolean(5));
		assertEquals(123456789012L, r.getLong(6));
		assertEquals(12, r.getShort(7));
		assertTrue(r.next());
		assertEquals(2, r.getInt(1));
		for (int i = 2; i <= 7; i++) assertNull(r.getObject(i));
		assertFalse(r.next());
		// Both markers are rebound on the same statement. No name is "none", so only id 1 matches.
		select.setString(1, "none");
		select.setInt(2, 1);
		r = select.executeQuery();
		assertTrue(r.next());
		assertEquals(1, r.getInt(1));
		assertFalse(r.next());
	}

	@Test
	public void sendsParameterValuesOnHiveServer2() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			roundTrip(c, "prepared2");
		}
	}

	@Test
	public void sendsStringsAndNullsOnHiveServer1() throws SQLException {
		try (Connection c = StandIn.hs1("")) {
			StandIn.run(c, "drop table if exists prepared1", "create table prepared1 (id int, name string)");
			PreparedStatement insert = c.prepareStatement("insert into prepared1 values (?, ?)");
			insert.setInt(1, 1);
			insert.setString(2, TRICKY);
			insert.executeUpdate();
			insert.setInt(1, 2);
			insert.setNull(2, Types.VARCHAR);
			insert.executeUpdate();
			ResultSet r = c.createStatement().executeQuery("select name from prepared1 order by id");
			assertTrue(r.next());
			assertEquals(TRICKY, r.getString(1));
			assertTrue(r.next());
			assertNull(r.getString(1));
			assertFalse(r.next());
		}
	}

	@Test
	public void describesTheResultBeforeExecution() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			StandIn.run(c, "create table if not exists described (id int, name string)");
			// The metadata is requested before execution, with the marker still unbound, and must
			// list the columns in the select's order.
			ResultSetMetaData m = c.prepareStatement("select name, id from described where id = ?").getMetaData();
			assertEquals(2, m.getColumnCount());
			assertEquals("name", m.getColumnName(1));
			assertEquals(Types.INTEGER, m.getColumnType(2));
		}
	}

	@Test
	public void findsMarkersOutsideQuotesAndComments() throws SQLException {
		try (Connection c = StandIn.hs2(";EnableSqlParser=false")) {
			// Only the bare ? after the two literals is a marker. The first literal is '?', the
			// second, a\'? in the SQL, holds a backslash-escaped quote that must not end it, and
			// the last two ? sit in a line comment and a block comment. One setString is enough,
			// and column 3 reads back x.
			PreparedStatement p = c.prepareStatement("select '?', 'a\\'?', ? -- ?\n /* ? */");
			p.setString(1, "x");
			ResultSet r = p.executeQuery();
			assertTrue(r.next());
			assertEquals("?", r.getString(1));
			assertEquals("x", r.getString(3));
		}
	}

	@Test
	public void refusesATypeItCannotSend() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			PreparedStatement p = c.prepareStatement("select ?");
			// setObject accepts the ArrayList, and the refusal, vendor code 6024, is expected only
			// when the statement executes.
			p.setObject(1, new ArrayList<String>());
			try {
				p.executeQuery();
				fail();
			} catch (SQLException e) {
				assertEquals(6024, e.getErrorCode());
			}
		}
	}
}
