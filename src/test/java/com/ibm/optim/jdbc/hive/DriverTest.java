/*
 * Tests HiveDriver on its own: the banner main prints, which URLs it accepts through
 * DriverManager, and the property list getPropertyInfo builds from a URL and Properties.
 */
package com.ibm.optim.jdbc.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class DriverTest {

	@Test
	public void mainPrintsNameAndVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave later output going into the buffer.
		System.setOut(new PrintStream(printed));
		try {
			HiveDriver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("Hive JDBC Driver 1.0"));
	}

	@Test
	public void registersForItsUrlsOnly() throws SQLException {
		Driver driver = DriverManager.getDriver("jdbc:optim:hive://localhost:10000");
		assertTrue(driver instanceof HiveDriver);
		// Both URLs are rejected, the first although it shares the jdbc:optim: prefix.
		assertFalse(driver.acceptsURL("jdbc:optim:hadapt://localhost:10000"));
		assertFalse(driver.acceptsURL("jdbc:hive2://localhost:10000"));
		try {
			// No registered driver accepts this URL, so DriverManager throws.
			DriverManager.getDriver("jdbc:other://localhost:10000");
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void offersTheConnectionProperties() throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", "ann");
		DriverPropertyInfo[] properties = new HiveDriver().getPropertyInfo("jdbc:optim:hive://h:1;LOGINTIMEOUT=5", info);
		Map<String, DriverPropertyInfo> byName = new HashMap<String, DriverPropertyInfo>();
		for (DriverPropertyInfo property : properties) byName.put(property.name, property);
		// 13 entries are expected; the map keys them by name, so their order does not matter.
		assertEquals(13, properties.length);
		assertEquals("noTransactions", byName.get("TransactionMode").value);
		assertEquals(Arrays.asList("noTransactions", "ignore"), Arrays.asList(byName.get("TransactionMode").choices));
		assertEquals("auto", byName.get("WireProtocolVersion").value);
		assertTrue(byName.get("serverName").required);
		assertFalse(byName.get("databaseName").required);
		// The URL spells LOGINTIMEOUT in upper case yet fills loginTimeout, so names match
		// whatever their case.
		assertEquals("5", byName.get("loginTimeout").value);
		assertEquals("ann", byName.get("user").value);
	}
}
