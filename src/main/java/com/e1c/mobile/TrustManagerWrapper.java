package com.e1c.mobile;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for connections that do not check the server's certificate: any server chain is
 * accepted, while client checks and the accepted issuers come from the wrapped system manager.
 */
class TrustManagerWrapper implements X509TrustManager {

	/**
	 * Must not be null: client checks and getAcceptedIssuers call it directly.
	 */
	private final X509TrustManager wrapped;

	TrustManagerWrapper(X509TrustManager wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		wrapped.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The issuers stay those of the wrapped manager, though server chains are never checked
		// against them.
		return wrapped.getAcceptedIssuers();
	}
}
