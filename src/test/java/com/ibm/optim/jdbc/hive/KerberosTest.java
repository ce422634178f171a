package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

public class KerberosTest {

	@BeforeClass
	public static void startKdc() throws Exception {
		File dir = Files.createTempDirectory("kdc").toFile();
		StandIn.SERVER.kerberos(dir);
		System.setProperty("java.security.auth.login.config", new File(dir, "jaas.conf").getPath());
		// With useSubjectCredsOnly false, the JDK's GSS layer logs in by itself through the
		// com.sun.security.jgss.initiate entry of jaas.conf instead of needing a caller's Subject.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
	}

	private static Connection connect(String servicePrincipal) throws SQLException {
		return DriverManager.getConnection(StandIn.url(StandIn.SERVER.hs2Port(),
			";WireProtocolVersion=HiveServer2;AuthenticationMethod=kerberos;ServicePrincipalName=" + servicePrincipal));
	}

	@Test
	public void signsInWithKerberos() throws SQLException {
		try (Connection c = connect("hive/localhost@EXAMPLE.COM")) {
			ResultSet r = c.createStatement().executeQuery("select 42");
			assertTrue(r.next());
			assertEquals(42, r.getInt(1));
		}
	}

	@Test
	public void refusesAnUnknownServicePrincipal() {
		try {
			connect("nosuch/localhost@EXAMPLE.COM").close();
			fail();
		} catch (SQLException expected) {
			assertEquals(6009, expected.getErrorCode());
		}
	}
}
