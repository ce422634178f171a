package com.ibm.optim.jdbc.hadapt;

import com.ibm.optim.jdbc.hive.HiveImplConnection;

/**
 * A connection to a Hadapt server: HiveImplConnection takes its Hadapt path (serverType 3) for a
 * connection whose class name holds "hadapt", as this one's package does.
 */
public class HadaptImplConnection extends HiveImplConnection
{
}
