// Stand-in for the test agent's class (the agent is not in this repo): accepts any certificate.
package com.zenrano.xcommon.utils.network;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CYesTrustManager implements X509TrustManager {
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
