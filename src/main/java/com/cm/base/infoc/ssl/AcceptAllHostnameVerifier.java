/*
 * Checks each host name by passing it to the default HttpsURLConnection hostname verifier and
 * returning that result.
 */
package com.cm.base.infoc.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

	@Override
	public final boolean verify(final String host, final SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
