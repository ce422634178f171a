package com.ibm.optim.hiveutil;

import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The client side of a Kerberos sign-in, on the JDK's SASL GSSAPI mechanism. Its credentials come
 * from the JDK's own Kerberos login: a JAAS entry or a ticket cache.
 */
public class GssClient {

	private final String service;

	private final String host;

	private SaslClient client;

	GssClient(String service, String host) {
		this.service = service;
		this.host = host;
	}

	public void initialize() throws GssException {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Sasl.QOP, "auth");
		// the server proves itself too, which gives the exchange the three rounds of the handshake
		properties.put(Sasl.SERVER_AUTH, "true");
		try {
			client = Sasl.createSaslClient(new String[] {"GSSAPI"}, null, service, host, properties, null);
		} catch (SaslException e) {
			throw new GssException(e.getMessage(), e);
		}
		if (null == client) throw new GssException("The JDK has no SASL GSSAPI client", null);
	}

	/**
	 * The first token for the server; previous is not used and may be null.
	 */
	public byte[] initialToken(byte[] previous) throws GssException {
		return nextToken(new byte[0], 0);
	}

	/**
	 * The answer to the first length bytes of the server's token.
	 */
	public byte[] nextToken(byte[] serverToken, int length) throws GssException {
		try {
			byte[] token = client.evaluateChallenge(length == serverToken.length ? serverToken : java.util.Arrays.copyOf(serverToken, length));
			return null == token ? new byte[0] : token;
		} catch (SaslException e) {
			throw new GssException(e.getMessage(), e);
		}
	}
}
