package com.ibm.optim.jdbc.hadapt;

import com.ibm.optim.jdbc.hivebase.BaseDriver;

/**
 * The driver for Hadapt servers, URL jdbc:optim:hadapt://host:port[;name=value]...; its
 * connections are HadaptImplConnection.
 */
public class HadaptDriver extends BaseDriver
{
	static
	{
		BaseDriver.registerDriver(new HadaptDriver());
	}
}
