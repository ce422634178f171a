package com.ibm.optim.jdbc.hivebase;

/**
 * The server session of a connection (BaseImplConnection.getImplSession).
 */
public abstract class BaseImplSession {
}
