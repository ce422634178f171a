/*
 * Opens connections under the other jdbc:optim subprotocol at its own port and tests its
 * authentication methods; each connection gets the same string as user and password.
 */
package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class HadaptTest {

	private static Connection connect(String properties, String user) throws SQLException {
		Properties credentials = new Properties();
		credentials.setProperty("user", user);
		credentials.setProperty("password", user);
		return DriverManager.getConnection("jdbc:optim:hadapt://localhost:" + StandIn.SERVER.hadaptPort() + properties, credentials);
	}

	@Test
	public void opensSessions() throws SQLException {
		try (Connection c = connect(";authenticationMethod=NoAuthentication", "")) {
			// Both methods land in the default schema, NoAuthentication even with an empty user.
			assertEquals("default", c.getSchema());
		}
		try (Connection c = connect(";authenticationMethod=UserIDPassword", "hadapt")) {
			assertEquals("default", c.getSchema());
		}
	}

	@Test
	public void failsWith7007WhenTheServerRefuses() {
		try {
			// UserIDPassword with an empty user is expected to fail with error 7007; close runs
			// only if a connection opens.
			connect(";authenticationMethod=UserIDPassword", "").close();
			fail();
		} catch (SQLException e) {
			assertEquals(7007, e.getErrorCode());
		}
	}
}
