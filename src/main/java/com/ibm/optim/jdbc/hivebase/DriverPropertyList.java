/*
 * Collects one DriverPropertyInfo per addProperty call, in call order, for the driver's property
 * list.
 */
package com.ibm.optim.jdbc.hivebase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The properties that a connection offers (Driver.getPropertyInfo).
 */
public class DriverPropertyList {

	final List<DriverPropertyInfo> properties = new ArrayList<DriverPropertyInfo>();

	public void addProperty(String name, String description, String defaultValue, String[] choices, boolean required) {
		// The value passed as defaultValue becomes the entry's value field.
		DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
		info.description = description;
		info.choices = choices;
		info.required = required;
		properties.add(info);
	}
}
