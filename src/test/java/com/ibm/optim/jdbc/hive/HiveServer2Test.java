package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class HiveServer2Test {

	@BeforeClass
	public static void createTables() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			// The sales database is created here, but these tables go to the default schema, so
			// useChangesTheSchema expects sales to hold only its own table.
			StandIn.run(c, "create database if not exists sales", "drop table if exists types",
				"create table types (s string, v varchar(5), c char(3), i int, b bigint, sm smallint, t tinyint, bo boolean,"
					+ " d double, f float, de decimal(10,2), da date, ts timestamp)",
				"insert into types values ('text', 'abc', 'xy', 7, 12345678901, 300, -5, true, 2.5, 1.5, 12.34,"
					+ " '2024-01-02', '2024-01-02 03:04:05')",
				"insert into types values (null, null, null, null, null, null, null, null, null, null, null, null, null)",
				"drop table if exists numbers", "create table numbers (n int, label string, x double)");
			// Builds ten rows. Odd n gets the label 'n' + n and even n gets NULL, and x is n.5, so
			// n = 3 gives (3, 'n3', 3.5) and n = 4 gives (4, null, 4.5).
			for (int n = 1; n <= 10; n++)
				StandIn.run(c, "insert into numbers values (" + n + ", " + (n % 2 == 0 ? "null" : "'n" + n + "'") + ", " + n + ".5)");
		}
	}

	@Test
	public void connectsToTheNamedDatabaseAndReportsTheServer() throws SQLException {
		// DatabaseName is expected to set the connection's schema, here to sales, which the setup
		// created.
		try (Connection c = StandIn.hs2(";DatabaseName=sales")) {
			assertEquals("sales", c.getSchema());
			assertEquals("Apache Hive", c.getMetaData().getDatabaseProductName());
			assertEquals("2.3.0-standin", c.getMetaData().getDatabaseProductVersion());
		}
	}

	@Test
	public void userAndPasswordAreRequired() {
		// Credentials go in a Properties object rather than through StandIn.connect, so the
		// password can be left out.
		String url = StandIn.url(StandIn.SERVER.hs2Port(), ";WireProtocolVersion=HiveServer2");
		// The first case sends no properties and expects the message to name USER. The second sets
		// only user, since the string is checked only for emptiness, and expects PASSWORD.
		for (String given : new String[] {"", "user=hive"}) {
			Properties properties = new Properties();
			if (!given.isEmpty()) properties.setProperty("user", "hive");
			try {
				DriverManager.getConnection(url, properties).close();
				fail();
			} catch (SQLException e) {
				assertEquals(6097, e.getErrorCode());
				assertEquals("08001", e.getSQLState());
				assertTrue(e.getMessage().contains(given.isEmpty() ? "USER" : "PASSWORD"));
			}
		}
	}

	@Test
	public void readsEveryType() throws SQLException {
		try (Connection c = StandIn.hs2(""); Statement s = c.createStatement()) {
			// The row with i = 7 is expected before the all-null row, so the test relies on NULL
			// sorting after 7 in descending order.
			ResultSet r = s.executeQuery("select * from types order by i desc");
			ResultSetMetaData m = r.getMetaData();
			assertEquals(13, m.getColumnCount());
			String[] names = {"string", "varchar", "char", "int", "bigint", "smallint", "tinyint", "boolean", "double", "float",
				"decimal", "date", "timestamp"};
			// float is expected as REAL, and string and varchar both as VARCHAR, so only the type
			// names tell those two apart.
			int[] types = {Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT,
				Types.BOOLEAN, Types.DOUBLE, Types.REAL, Types.DECIMAL, Types.DATE, Types.TIMESTAMP};
			for (int i = 1; i <= 13; i++) {
				assertEquals(names[i - 1], m.getColumnTypeName(i));
				assertEquals(types[i - 1], m.getColumnType(i));
				assertEquals(ResultSetMetaData.columnNullable, m.isNullable(i));
			}
			assertEquals("v", m.getColumnLabel(2));
			// The precision of the varchar(5) column is its declared length, 5.
			assertEquals(5, m.getPrecision(2));
			assertTrue(m.isCaseSensitive(1));
			assertTrue(m.isSigned(4));
			assertTrue(r.next());
			assertEquals("text", r.getString("s"));
			assertEquals("abc", r.getString(2));
			// The char(3) value comes back padded: 'xy' reads as "xy ".
			assertEquals("xy ", r.getString("c"));
			assertEquals(7, r.getInt("i"));
			assertEquals(12345678901L, r.getLong(5));
			assertEquals(300, r.getShort("sm"));
			assertEquals(-5, r.getByte("t"));
			assertTrue(r.getBoolean("bo"));
			assertEquals(2.5, r.getDouble("d"), 0);
			assertEquals(1.5f, r.getFloat("f"), 0);
			assertEquals(new BigDecimal("12.34"), r.getBigDecimal("de"));
			assertEquals(Date.valueOf("2024-01-02"), r.getDate("da"));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), r.getTimestamp("ts"));
			// getObject on the int column is expected to give an Integer, and wasNull stays false
			// after a real value.
			assertEquals(Integer.valueOf(7), r.getObject("i"));
			assertFalse(r.wasNull());
			assertTrue(r.next());
			// Every column of the second row is NULL, and wasNull must be true after each read.
			for (int i = 1; i <= 13; i++) {
				assertNull(r.getObject(i));
				assertTrue(r.wasNull());
			}
			// getInt on NULL gives 0, as JDBC specifies for primitive getters.
			assertEquals(0, r.getInt("i"));
			assertFalse(r.next());
			r = s.executeQuery("select null");
			assertTrue(r.next());
			assertEquals(Types.NULL, r.getMetaData().getColumnType(1));
			assertNull(r.getString(1));
		}
	}

	@Test
	public void readsTwoResultsAtOnce() throws SQLException {
		// Fetch sizes 4 and 3 are below the ten rows, so each result needs several fetches. Result
		// a is opened and moved to row 1 before b is read to the end, so both operations are open
		// on one connection at once.
		try (Connection c = StandIn.hs2(""); Statement first = c.createStatement(); Statement second = c.createStatement()) {
			first.setFetchSize(4);
			second.setFetchSize(3);
			ResultSet a = first.executeQuery("select n, label, x from numbers order by n");
			assertTrue(a.next());
			ResultSet b = second.executeQuery("select n, label from numbers order by n desc");
			int n = 10;
			while (b.next()) {
				assertEquals(n, b.getInt(1));
				assertEquals(n % 2 == 0 ? null : "n" + n, b.getString(2));
				n--;
			}
			// b was read from 10 down to 1, which leaves n at 0.
			assertEquals(0, n);
			// a resumes at row 2 with nothing lost to b's fetches, and n ends at 11 after row 10.
			for (n = 2; a.next(); n++) {
				assertEquals(n, a.getInt(1));
				assertEquals(n % 2 == 0 ? null : "n" + n, a.getString(2));
				assertEquals(n + 0.5, a.getDouble(3), 0);
			}
			assertEquals(11, n);
		}
	}

	@Test
	public void useChangesTheSchema() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			StandIn.run(c, "use sales");
			assertEquals("sales", c.getSchema());
			StandIn.run(c, "create table if not exists orders (id int)");
			// Only orders is expected, since the setup put types and numbers in the default
			// schema, not in sales.
			ResultSet tables = c.createStatement().executeQuery("show tables");
			assertTrue(tables.next());
			assertEquals("orders", tables.getString(1));
			assertFalse(tables.next());
		}
	}

	@Test
	public void serverErrorsAndUnsupportedTypesLeaveTheConnectionUsable() throws SQLException {
		try (Connection c = StandIn.hs2(""); Statement s = c.createStatement()) {
			try {
				// The message must name the missing table and carry SQLSTATE 42S02.
				s.executeQuery("select * from nosuch");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
				assertEquals("42S02", e.getSQLState());
			}
			try {
				// A binary result column is expected to fail with vendor code 7002 rather than be
				// read.
				s.executeQuery("select cast('ab' as binary)");
				fail();
			} catch (SQLException e) {
				assertEquals(7002, e.getErrorCode());
			}
			// The same Statement still runs queries after both failures: count(*) of numbers is
			// 10.
			ResultSet r = s.executeQuery("select count(*) from numbers");
			assertTrue(r.next());
			assertEquals(10, r.getInt(1));
		}
	}

	@Test
	public void closingAResultHalfReadEndsItsQuery() throws SQLException {
		try (Connection c = StandIn.hs2(""); Statement s = c.createStatement()) {
			// With fetch size 4, closing after row 1 leaves rows unread on the server. The next
			// query on the same Statement must still get its own answer, max(n) = 10.
			s.setFetchSize(4);
			ResultSet r = s.executeQuery("select n from numbers order by n");
			assertTrue(r.next());
			r.close();
			r = s.executeQuery("select max(n) from numbers");
			assertTrue(r.next());
			assertEquals(10, r.getInt(1));
		}
	}

	@Test
	public void readsTextLongerThanTheReadBuffer() throws SQLException {
		// The unit "é-ü-" is 4 characters and 6 UTF-8 bytes, so text is 40,000 characters and
		// 60,000 bytes.
		String text = "é-ü-".repeat(10000);
		try (Connection c = StandIn.hs2(";EnableSqlParser=false"); Statement s = c.createStatement()) {
			// A fetch size of 1000 asks for all 1000 rows in one fetch, about 60 MB for column 2
			// alone.
			s.setFetchSize(1000);
			ResultSet r = s.executeQuery("select x, repeat('" + text.substring(0, 4) + "', 10000), repeat('abcdefghij', 5) || x"
				+ " from system_range(1, 1000) as r(x)");
			for (int rows = 1; rows <= 1000; rows++) {
				assertTrue(r.next());
				assertEquals(text, r.getString(2));
				// Column 3 is the 50 letters followed by the row number; row 7, for example, gives
				// the letters and then "7".
				assertEquals("abcdefghij".repeat(5) + rows, r.getString(3));
			}
		}
	}
}
