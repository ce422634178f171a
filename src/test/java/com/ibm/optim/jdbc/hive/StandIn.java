/*
 * Test classes share the one server in SERVER, created when StandIn is first used. hs2 and hs1
 * connect to its HiveServer2 or HiveServer1 port as user hive, putting WireProtocolVersion ahead
 * of the caller's URL properties. run executes its statements in order on one Statement and then
 * closes it.
 */
package com.ibm.optim.jdbc.hive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import standin.HiveStandIn;

/** The stand-in Hive server, started once for all tests on free ports, and connections to it. */
final class StandIn {

	static final HiveStandIn SERVER = start();

	private static HiveStandIn start() {
		try {
			// Zeros let the system pick all three ports. A failure is rethrown unchecked, because
			// a static initializer cannot throw a checked exception, so loading StandIn fails.
			return HiveStandIn.start(0, 0, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String url(int port, String properties) {
		return "jdbc:optim:hive://localhost:" + port + properties;
	}

	static Connection connect(int port, String properties) throws SQLException {
		Properties credentials = new Properties();
		credentials.setProperty("user", "hive");
		credentials.setProperty("password", "secret");
		return DriverManager.getConnection(url(port, properties), credentials);
	}

	static Connection hs2(String properties) throws SQLException {
		return connect(SERVER.hs2Port(), ";WireProtocolVersion=HiveServer2" + properties);
	}

	static Connection hs1(String properties) throws SQLException {
		return connect(SERVER.hs1Port(), ";WireProtocolVersion=HiveServer1" + properties);
	}

	static void run(Connection connection, String... statements) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			for (String sql : statements) statement.execute(sql);
		}
	}
}
