package com.ibm.optim.jdbc.hivebase;

import java.util.Locale;
import java.util.Properties;

/**
 * The connection's properties from the URL jdbc:optim:name://host:port[;name=value]... and from the
 * Properties given with it (which take precedence), kept under upper-case names. host and port
 * become SERVERNAME and PORTNUMBER.
 */
public class ConnectionOptions {

	private final Properties values = new Properties();

	final String url;

	ConnectionOptions(String url, String prefix, Properties info) {
		this.url = url;
		String[] parts = url.substring(prefix.length()).split(";");
		int colon = parts[0].lastIndexOf(':');
		values.setProperty("SERVERNAME", colon < 0 ? parts[0] : parts[0].substring(0, colon));
		if (colon >= 0) values.setProperty("PORTNUMBER", parts[0].substring(colon + 1));
		for (int i = 1; i < parts.length; i++) {
			int equals = parts[i].indexOf('=');
			if (equals > 0) setProperty(parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1).trim());
		}
		if (null != info)
			for (String name : info.stringPropertyNames()) setProperty(name, info.getProperty(name));
	}

	void setProperty(String name, String value) {
		values.setProperty(name.toUpperCase(Locale.ROOT), value);
	}

	/** The value of an upper-case property name, or null. */
	public String getProperty(String name) {
		return values.getProperty(name);
	}

	/** The value as a number; 0 when it is missing or not a number. */
	public int getIntProperty(String name) {
		try {
			return Integer.parseInt(values.getProperty(name, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public char[] getUser() {
		String user = values.getProperty("USER");
		return null == user ? null : user.toCharArray();
	}

	public char[] getPassword() {
		String password = values.getProperty("PASSWORD");
		return null == password ? null : password.toCharArray();
	}

	public void setUser(char[] user) {
		values.setProperty("USER", new String(user));
	}

	public void setPassword(char[] password) {
		values.setProperty("PASSWORD", new String(password));
	}
}
