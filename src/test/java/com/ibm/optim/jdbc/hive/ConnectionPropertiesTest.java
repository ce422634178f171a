/*
 * Tests connection properties: how the SQL parser rewrites statements, the BETWEEN rewrite on hs1
 * connections, TransactionMode, StringDescribeType and Statement.cancel from another thread. Each
 * connection takes a property string such as ";EnableSqlParser=false" and is closed by
 * try-with-resources.
 */
package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ConnectionPropertiesTest {

	/**
	 * Joins column 1 of every row with single spaces, so rows 1, 5, 6 give "1 5 6" and no rows
	 * give "".
	 */
	private static String rows(Connection c, String sql) throws SQLException {
		ResultSet r = c.createStatement().executeQuery(sql);
		StringBuilder rows = new StringBuilder();
		while (r.next()) rows.append(0 == rows.length() ? "" : " ").append(r.getString(1));
		return rows.toString();
	}

	@Test
	public void rewritesSqlForHive() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			StandIn.run(c, "drop table if exists rewritten", "create table rewritten (n int, s string)",
				"INSERT INTO rewritten VALUES (1, 'a')");
			assertEquals("1", rows(c, "select count(*) from rewritten where s = 'a'"));
			// The rewrite adds TABLE and the default schema, in upper case; only the start of the
			// text is compared.
			assertTrue(c.nativeSQL("insert into rewritten values (2, 'b')").startsWith("INSERT INTO TABLE default.rewritten"));
			assertTrue(c.nativeSQL("select * from a, b where a.x = b.x").contains(" JOIN "));
			// On hs2 BETWEEN is left alone, while the table gains an alias of its own name.
			assertEquals("select n from rewritten rewritten where n between 1 and 2", c.nativeSQL("select n from rewritten where n between 1 and 2"));
			assertEquals("xxx", rows(c, "select repeat('x', 3) from rewritten where n = 1"));
			assertEquals("aa", rows(c, "select concat('a', s) from rewritten where n = 1"));
			// A single-quoted alias comes back in backquotes.
			assertEquals("select count(*) `total` from rewritten rewritten", c.nativeSQL("select count(*) 'total' from rewritten"));
		}
		try (Connection c = StandIn.hs2(";EnableSqlParser=false")) {
			assertEquals("select * from a, b", c.nativeSQL("select * from a, b"));
		}
		try (Connection c = StandIn.hs2(";RemoveColumnQualifiers=true")) {
			// Only default. is dropped from the column, leaving two spaces before t.a; the table
			// keeps its schema and gains alias t.
			assertEquals("select  t.a from default.t t", c.nativeSQL("select default.t.a from default.t"));
		}
	}

	@Test
	public void rewritesBetweenForTheOldServer() throws SQLException {
		try (Connection c = StandIn.hs1("")) {
			StandIn.run(c, "drop table if exists ranged", "create table ranged (n int)");
			// A select from a one-row count(*) subquery inserts exactly one row, so six statements
			// give n = 1 to 6.
			for (int n = 1; n <= 6; n++) StandIn.run(c, "insert into table ranged select " + n + " from (select count(*) from ranged) x");
			assertTrue(c.nativeSQL("select n from ranged where n between 2 and 4").contains("<="));
			assertEquals("3", rows(c, "select count(*) from ranged where n between 2 and 4"));
			// NOT BETWEEN 2 and 4 keeps 1, 5 and 6, also three rows, so the negated form is
			// checked apart from the plain one.
			assertEquals("3", rows(c, "select count(*) from ranged where n not between 2 and 4"));
			assertEquals("3", rows(c, "select count(*) from ranged where n is not null and n between 2 and 4"));
			assertEquals("3", rows(c, "select count(*) from (select n from ranged where n between 2 and 4) q"));
			assertEquals("1 5 6", rows(c, "select n from ranged where n not between 2 and 4 order by n"));
			assertEquals("3", rows(c, "select count(*) from ranged where (n between 2 and 4)"));
		}
	}

	@Test
	public void followsTheTransactionMode() throws SQLException {
		try (Connection c = StandIn.hs2("")) {
			// Under the default noTransactions, commit passes but an isolation change fails with
			// 7003, SQLState HY024.
			assertEquals(Connection.TRANSACTION_NONE, c.getTransactionIsolation());
			c.commit();
			try {
				c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				fail();
			} catch (SQLException e) {
				assertEquals(7003, e.getErrorCode());
				assertEquals("HY024", e.getSQLState());
			}
		}
		try (Connection c = StandIn.hs2(";TransactionMode=ignore")) {
			// Under ignore, commit in auto-commit fails with 7004 and SQLState 25000; after
			// setAutoCommit(false) commit and rollback pass.
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, c.getTransactionIsolation());
			try {
				c.commit();
				fail();
			} catch (SQLException e) {
				assertEquals(7004, e.getErrorCode());
				assertEquals("25000", e.getSQLState());
			}
			c.setAutoCommit(false);
			c.commit();
			c.rollback();
		}
	}

	@Test
	public void describesStringsAsAsked() throws SQLException {
		try (Connection c = StandIn.hs2(";StringDescribeType=LONGVARCHAR")) {
			assertEquals(Types.LONGVARCHAR, c.createStatement().executeQuery("select 'x'").getMetaData().getColumnType(1));
		}
	}

	@Test
	public void cancelEndsARunningStatement() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try (Connection c = StandIn.hs2(";EnableSqlParser=false")) {
			Statement s = c.createStatement();
			// 6000 by 6000 rows make 36 million pairs, long enough to cancel; the parser is off so
			// the text is sent unchanged.
			Future<?> running = executor.submit(() -> s.executeQuery("select count(*) from system_range(1, 6000) as a(x),"
				+ " system_range(1, 6000) as b(y) where x + y > 0"));
			// cancel repeats every 10 ms until the query ends, as one call could come before
			// execution starts.
			while (!running.isDone()) {
				s.cancel();
				Thread.sleep(10);
			}
			try {
				running.get();
				fail();
			} catch (java.util.concurrent.ExecutionException e) {
				// The SQLException arrives wrapped in ExecutionException; the connection then
				// still answers select 1.
				assertEquals(6010, ((SQLException) e.getCause()).getErrorCode());
			}
			assertEquals("1", rows(c, "select 1"));
		} finally {
			executor.shutdown();
		}
	}
}
