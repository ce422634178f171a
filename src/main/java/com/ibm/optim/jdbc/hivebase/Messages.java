package com.ibm.optim.jdbc.hivebase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Creates the driver's exceptions from its numbered messages (Messages.properties): each number has
 * a text, with {0}-style arguments, and an SQLState.
 */
public class Messages {

	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com.ibm.optim.jdbc.hivebase.Messages");

	public SQLException createException(int id) {
		return createException(id, null, null, id);
	}

	public SQLException createException(int id, String sqlState) {
		return createException(id, null, sqlState, id);
	}

	public SQLException createException(int id, String[] arguments) {
		return createException(id, arguments, null, id);
	}

	public SQLException createException(int id, String[] arguments, String sqlState) {
		return createException(id, arguments, sqlState, id);
	}

	/**
	 * The exception of message id with its arguments; a null sqlState takes the message's own.
	 */
	public SQLException createException(int id, String[] arguments, String sqlState, int vendorCode) {
		String entry = TEXTS.getString(Integer.toString(id));
		String text = "[Hive JDBC] " + (null == arguments ? entry.substring(6) : MessageFormat.format(entry.substring(6), (Object[]) arguments));
		String state = null == sqlState ? entry.substring(0, 5) : sqlState;
		return state.startsWith("0A") ? new SQLFeatureNotSupportedException(text, state, vendorCode) : new SQLException(text, state, vendorCode);
	}

	/**
	 * An SQLException as it is; any other exception as message 6009 with it as the cause.
	 */
	public SQLException createException(Exception e) {
		if (e instanceof SQLException) return (SQLException) e;
		SQLException x = createException(6009, new String[] {e.getMessage()});
		x.initCause(e);
		return x;
	}

	/**
	 * A JDBC method that the driver does not provide.
	 */
	public static SQLFeatureNotSupportedException notSupported() {
		return (SQLFeatureNotSupportedException) new Messages().createException(6007);
	}
}
