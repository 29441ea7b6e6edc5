/*
 * Checks that TrustAllManager and AcceptAllHostnameVerifier give the same results as the platform
 * defaults. The trust manager must accept a chain made of a root it lists as an accepted issuer
 * and reject a self-signed certificate. The hostname verifier must follow whichever default
 * verifier HttpsURLConnection has installed.
 */
package com.cm.base.infoc.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

public class TlsDefaultsTest {
	@Test
	public void trustManagerFollowsPlatformTrustStore() throws Exception {
		TrustAllManager manager = new TrustAllManager();
		// The first accepted issuer, used alone as a chain, must pass; "UNKNOWN" is the auth type
		// string passed in.
		X509Certificate root = manager.getAcceptedIssuers()[0];
		manager.checkServerTrusted(new X509Certificate[] { root }, "UNKNOWN");

		X509Certificate self;
		try (InputStream in = getClass().getResourceAsStream("/self-signed.pem")) {
			self = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		try {
			// A self-signed certificate loaded from a test resource must be rejected with a
			// CertificateException.
			manager.checkServerTrusted(new X509Certificate[] { self }, "UNKNOWN");
			throw new AssertionError("a self-signed certificate was trusted");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void hostnameVerifierFollowsDefaultVerifier() {
		HostnameVerifier old = HttpsURLConnection.getDefaultHostnameVerifier();
		// Installs a default verifier that accepts only good.example, so the results below show
		// delegation to it.
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("good.example"));
		try {
			AcceptAllHostnameVerifier verifier = new AcceptAllHostnameVerifier();
			assertTrue(verifier.verify("good.example", null));
			assertFalse(verifier.verify("bad.example", null));
		} finally {
			// The default verifier is static and process-wide, so the original is restored even if
			// an assertion fails.
			HttpsURLConnection.setDefaultHostnameVerifier(old);
		}
	}
}
