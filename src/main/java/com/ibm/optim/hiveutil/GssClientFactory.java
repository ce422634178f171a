/*
 * Splits a principal into the service and host that a GssClient needs, and drops the realm.
 */
package com.ibm.optim.hiveutil;

/**
 * Creates the Kerberos client for a service principal such as hive/host@REALM.
 */
public final class GssClientFactory {

	private GssClientFactory() {
	}

	public static GssClient create(String servicePrincipalName) throws GssException {
		int slash = servicePrincipalName.indexOf('/');
		int at = servicePrincipalName.indexOf('@');
		if (slash <= 0)
			throw new GssException("The service principal name must have the form service/host@REALM: " + servicePrincipalName, null);
		String host = servicePrincipalName.substring(slash + 1, at > slash ? at : servicePrincipalName.length());
		return new GssClient(servicePrincipalName.substring(0, slash), host);
	}
}
