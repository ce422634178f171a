/*
 * Tests reads through hs1 connections: the type mapping and values of each Hive column type,
 * nulls, streams, two open results on one connection, protocol detection by port, and failed
 * detection. Tables are built once before the tests, each insert adding one row through a one-row
 * count(*) subquery.
 */
package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

public class HiveServer1Test {

	@BeforeClass
	public static void createTables() throws SQLException {
		try (Connection c = StandIn.hs1("")) {
			// old_types is dropped first, then gets one row of values and one row of nulls, so
			// every run starts with the same two rows.
			StandIn.run(c, "drop table if exists old_types", "create table old_types (s string, i int, b bigint, sm smallint,"
					+ " t tinyint, bo boolean, d double, f float, ts timestamp, bi binary)",
				"insert into table old_types select 'text', 7, 12345678901, 300, -5, true, 2.5, 1.5, '2024-01-02 03:04:05',"
					+ " cast('bytes' as binary) from (select count(*) from old_types) x",
				"insert into table old_types select null, null, null, null, null, null, null, null, null, null"
					+ " from (select count(*) from old_types) x",
				"drop table if exists old_numbers", "create table old_numbers (n int, label string)");
			// old_numbers holds 1 to 10 with a null label for even n: 3 gets "n3", 4 gets null.
			for (int n = 1; n <= 10; n++)
				StandIn.run(c, "insert into table old_numbers select " + n + ", " + (n % 2 == 0 ? "null" : "'n" + n + "'")
					+ " from (select count(*) from old_numbers) x");
		}
	}

	@Test
	public void readsEveryType() throws SQLException {
		try (Connection c = StandIn.hs1(""); Statement s = c.createStatement()) {
			// Descending order is expected to put i = 7 first and the all-null row second.
			ResultSet r = s.executeQuery("select * from old_types order by i desc");
			ResultSetMetaData m = r.getMetaData();
			// Hive float maps to REAL, string to VARCHAR and binary to VARBINARY.
			int[] types = {Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.BOOLEAN, Types.DOUBLE,
				Types.REAL, Types.TIMESTAMP, Types.VARBINARY};
			for (int i = 1; i <= types.length; i++) assertEquals(types[i - 1], m.getColumnType(i));
			assertTrue(r.next());
			assertEquals("text", r.getString("s"));
			assertEquals(7, r.getInt("i"));
			assertEquals(12345678901L, r.getLong("b"));
			assertEquals(300, r.getShort("sm"));
			assertEquals(-5, r.getByte("t"));
			assertTrue(r.getBoolean("bo"));
			assertEquals(2.5, r.getDouble("d"), 0);
			assertEquals(1.5f, r.getFloat("f"), 0);
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), r.getTimestamp("ts"));
			assertArrayEquals("bytes".getBytes(StandardCharsets.US_ASCII), r.getBytes("bi"));
			assertTrue(r.next());
			for (int i = 1; i <= types.length; i++) {
				// For the null row getObject gives null and wasNull is true in all 10 columns.
				assertNull(r.getObject(i));
				assertTrue(r.wasNull());
			}
			assertFalse(r.next());
			r = s.executeQuery("select null");
			assertTrue(r.next());
			assertEquals("void", r.getMetaData().getColumnTypeName(1));
			assertNull(r.getString(1));
		}
	}

	@Test
	public void readsBinaryAndTextThroughStreams() throws SQLException, IOException {
		// 40000 characters come back whole through one character stream; readLine returns them all
		// since the text has no line break.
		String longText = "x".repeat(40000);
		try (Connection c = StandIn.hs1(""); Statement s = c.createStatement()) {
			ResultSet r = s.executeQuery("select bi, s, '" + longText + "', 1 from old_types where i = 7");
			assertTrue(r.next());
			assertArrayEquals("bytes".getBytes(StandardCharsets.US_ASCII), r.getBinaryStream(1).readAllBytes());
			assertEquals("text", new BufferedReader(r.getCharacterStream(2)).readLine());
			assertArrayEquals("text".getBytes(StandardCharsets.US_ASCII), r.getAsciiStream("s").readAllBytes());
			assertEquals(longText, new BufferedReader(r.getCharacterStream(3)).readLine());
			// A plain getter still works on the row after three stream reads.
			assertEquals(1, r.getInt(4));
		}
	}

	@Test
	public void readsTwoResultsAtOnce() throws SQLException {
		try (Connection c = StandIn.hs1(""); Statement first = c.createStatement(); Statement second = c.createStatement()) {
			// A fetch size of 3, below the 10 rows, means a is expected to need further fetches
			// after the second query has run.
			first.setFetchSize(3);
			ResultSet a = first.executeQuery("select n, label from old_numbers order by n");
			assertTrue(a.next());
			ResultSet b = second.executeQuery("select count(*) from old_numbers");
			assertTrue(b.next());
			assertEquals(10, b.getInt(1));
			// Row 1 was read before the second query, so the loop starts at 2 and ends with n = 11
			// after row 10.
			int n = 2;
			for (; a.next(); n++) {
				assertEquals(n, a.getInt(1));
				assertEquals(n % 2 == 0 ? null : "n" + n, a.getString(2));
			}
			assertEquals(11, n);
		}
	}

	@Test
	public void detectsTheProtocolOfThePort() throws SQLException {
		try (Connection c = StandIn.connect(StandIn.SERVER.hs1Port(), "")) {
			// The same connect call is expected to reach ApacheHive, without a space, on the hs1
			// port and Apache Hive on the hs2 port.
			assertEquals("ApacheHive", c.getMetaData().getDatabaseProductName());
			assertEquals("default", c.getSchema());
		}
		try (Connection c = StandIn.connect(StandIn.SERVER.hs2Port(), "")) {
			assertEquals("Apache Hive", c.getMetaData().getDatabaseProductName());
		}
	}

	@Test(timeout = 30000)
	public void detectionEndsAfterTheLoginTimeoutOrAFailedConnection() throws IOException {
		// The socket takes connections at the system level but never replies, so detection can end
		// only by the one-second LoginTimeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			long start = System.nanoTime();
			try {
				StandIn.connect(silent.getLocalPort(), ";LoginTimeout=1").close();
				fail();
			} catch (SQLException expected) {
				// Integer division keeps whole seconds: 1.9 s gives 1; the test allows 1 to 4.
				long seconds = (System.nanoTime() - start) / 1000000000L;
				assertTrue(seconds + " s", seconds >= 1 && seconds < 5);
				assertEquals(6018, expected.getErrorCode());
				assertEquals("08001", expected.getSQLState());
			}
		}
		try (ServerSocket closing = new ServerSocket(0)) {
			// The daemon thread closes each accepted connection at once and ends when the socket
			// closes and accept throws.
			Thread closer = new Thread(() -> {
				try {
					while (true) closing.accept().close();
				} catch (IOException e) {
					// the test is over
				}
			});
			closer.setDaemon(true);
			closer.start();
			try {
				StandIn.connect(closing.getLocalPort(), "").close();
				fail();
			} catch (SQLException expected) {
				// A connection closed by the peer fails with 6017, unlike the 6018 of the timeout.
				assertEquals(6017, expected.getErrorCode());
			}
		}
	}
}
