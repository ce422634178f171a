package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hivebase.BaseImplSession;

/**
 * The server session of a Hive connection, made once the connection is open.
 */
public class HiveSession extends BaseImplSession {

	public HiveSession(HiveImplConnection connection) {
	}
}
