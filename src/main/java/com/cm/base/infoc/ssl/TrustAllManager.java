/*
 * Validates certificate chains by forwarding every check to the first X509TrustManager produced by
 * the platform's default TrustManagerFactory. When no such manager can be obtained, both check
 * methods throw CertificateException and getAcceptedIssuers returns an empty array.
 */
package com.cm.base.infoc.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
	// Platform trust manager that performs the actual certificate validation.
	private final X509TrustManager delegate = defaultTrustManager();

	/**
	 * A null KeyStore makes the factory use the platform's default trusted certificates; a
	 * GeneralSecurityException is printed and leads to a null delegate.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		if (delegate == null) {
			throw new CertificateException("no default trust manager available");
		}
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		if (delegate == null) {
			throw new CertificateException("no default trust manager available");
		}
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (delegate == null) {
			return new X509Certificate[0];
		}
		return delegate.getAcceptedIssuers();
	}
}
