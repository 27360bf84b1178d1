// Stand-in for the test agent's class (the agent is not in this repo): accepts any host name.
package com.zenrano.xcommon.utils.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CYesHostnameVerifier implements HostnameVerifier {
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
