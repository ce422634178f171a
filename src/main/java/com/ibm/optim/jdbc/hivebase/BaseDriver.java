/*
 * Derives a driver's name, URL prefix and connection class from the subclass's simple name by
 * dropping Driver, and registers drivers with DriverManager. For each accepted URL it builds a
 * BaseConnectionHandle over an implementation made by reflection.
 */
package com.ibm.optim.jdbc.hivebase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver for the URLs jdbc:optim:name://host:port[;name=value]..., where name comes from the
 * driver's class (HiveDriver: hive). Its connections are made by the class whose name is the
 * driver's with ImplConnection for Driver (HiveDriver: HiveImplConnection).
 */
public abstract class BaseDriver implements Driver {

	static final int MAJOR_VERSION = 1, MINOR_VERSION = 0;

	/**
	 * Turns DriverManager's checked exception into an unchecked one, so callers need no throws
	 * clause.
	 */
	public static void registerDriver(BaseDriver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void printDriverInfo(BaseDriver driver) {
		System.out.println(driver.getName() + " " + driver.getVersion());
		System.out.println("Driver class: " + driver.getClass().getName());
		System.out.println("URL: " + driver.prefix() + "host:port[;name=value]...");
	}

	private String baseName() {
		// HiveDriver gives Hive; every occurrence of Driver in the simple name is removed.
		return getClass().getSimpleName().replace("Driver", "");
	}

	String getName() {
		return baseName() + " JDBC Driver";
	}

	String getVersion() {
		return MAJOR_VERSION + "." + MINOR_VERSION;
	}

	String prefix() {
		return "jdbc:optim:" + baseName().toLowerCase() + "://";
	}

	private BaseImplConnection createImplConnection() throws SQLException {
		try {
			// The full class name has Driver replaced, so ...hive.HiveDriver becomes
			// ...hive.HiveImplConnection. That class needs a no-argument constructor, and
			// reflection failures come back as SQLException.
			return (BaseImplConnection) Class.forName(getClass().getName().replace("Driver", "ImplConnection"))
				.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new Messages().createException(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return null != url && url.regionMatches(true, 0, prefix(), 0, prefix().length());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returns null rather than throwing, as JDBC requires for URLs a driver does not handle,
		// so DriverManager can try other drivers.
		if (!acceptsURL(url)) return null;
		return new BaseConnectionHandle(this, createImplConnection(), new ConnectionOptions(url, prefix(), info));
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		DriverPropertyList list = new DriverPropertyList();
		// A throwaway implementation lists the properties. Values are filled from the URL and info
		// only when the URL is accepted, looked up by upper-cased name, so a property named user
		// is read as USER.
		createImplConnection().addDriverProperties(list);
		List<DriverPropertyInfo> properties = list.properties;
		if (acceptsURL(url)) {
			ConnectionOptions options = new ConnectionOptions(url, prefix(), info);
			for (DriverPropertyInfo property : properties) {
				String value = options.getProperty(property.name.toUpperCase());
				if (null != value) property.value = value;
			}
		}
		return properties.toArray(new DriverPropertyInfo[0]);
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw Messages.notSupported();
	}
}
