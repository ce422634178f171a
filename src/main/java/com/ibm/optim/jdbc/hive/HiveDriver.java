/*
 * Registers a HiveDriver instance with BaseDriver when the class loads; running it as a program
 * prints the driver's information.
 */
package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hivebase.BaseDriver;

public class HiveDriver extends BaseDriver
{

	static
	{
		BaseDriver.registerDriver(new HiveDriver());	
	}
	
    private static String footprint="$Revision: #1 $";
	public static void main(String[] args)
	{
		try
		{
			BaseDriver.printDriverInfo(new HiveDriver());
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
	
}
