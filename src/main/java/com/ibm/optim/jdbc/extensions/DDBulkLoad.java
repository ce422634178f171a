package com.ibm.optim.jdbc.extensions;

/**
 * A bulk load of rows into a table, as a connection creates one (createBulkLoad).
 */
public interface DDBulkLoad {
}
