package com.ibm.optim.jdbc.hivebase;

/**
 * A procedure call, as BaseImplConnection.processCall takes it; the driver has no callable
 * statements (Connection.prepareCall is not supported).
 */
public class BaseCall {
}
