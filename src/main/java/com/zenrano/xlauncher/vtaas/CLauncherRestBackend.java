/*
 * Maps the three VTaaS operations the launcher needs onto paths under the base URL: starting a
 * run, reading its status and fetching its video. The HTTP work is delegated to the connection
 * manager. Each public call builds a path such as /status/42 and returns null instead of throwing
 * when the request fails, so callers only test for null.
 */
package com.zenrano.xlauncher.vtaas;

import com.zenrano.xcommon.IConstantsResults;

import java.io.File;

public class CLauncherRestBackend implements IConstantsResults {

	public CLauncherRestConnectionManager connectionManager;
	
	public CLauncherRestBackend(CLauncherRestConnectionManager cConnectionManager) {
		this.connectionManager = cConnectionManager;
	}
	
	/**
	 * Return the JSON status of the given VTaaS run, or null on failure.
	 */
	public String getStatus(int statusId) {
		// For statusId 42 the requested path is "/status/42".
		return performGetQuery("status", "/" + statusId);
	}
	
	public File getVideo(int vtaasId) {
		return performDownloadQuery("video", "/" + vtaasId);
	}
	
	public String run(String postData) {
		// The empty suffix makes the POST path exactly "/run".
		return performPostQuery("run", "", postData);
	}

	/**
	 * Perform a GET HTTP Request and return the result as a string.
	 */
	private String performGetQuery(String requestType, String suffix) {
		System.out.println(">>>>>> [REST/GET ] " + requestType + "()");
		// A null reply and any exception both collapse to null; only the log line on stderr tells
		// them apart.
		try {
			String strResult = connectionManager.getData("/" + requestType + suffix);
			if (strResult == null) {
				System.err.println(">>>>>> [REST/GET ] " + requestType + "() Failure!");
				return null;
			}
			System.out.println(">>>>>> [REST/GET ] " + requestType + "() success: " + strResult);
			return strResult;
		} catch (Exception e) {
			System.err.println(">>>>>> [REST/GET ] " + requestType + "() Exception: " + e);
			return null;
		}
	}
	
	private File performDownloadQuery(String requestType, String suffix) {
		System.out.println(">>>>>> [REST/GET ] " + requestType + "()");
		try {
			// A null from downloadData passes through without its own log line, since the manager
			// has already logged the cause.
			return connectionManager.downloadData("/" + requestType + suffix);
		} catch (Exception e) {
			System.err.println(">>>>>> [REST/GET ] " + requestType + "() Exception: " + e);
			return null;
		}
	}

	/**
	 * Perform a POST HTTP Request and return the result as a string.
	 */
	private String performPostQuery(String requestType, String suffix, String json) {
		System.out.println(">>>>>> [REST/POST] " + requestType + "()");
		try {
			String strResult = connectionManager.postData("/" + requestType + suffix, json);
			if (strResult == null) {
				System.err.println(">>>>>> [REST/POST] " + requestType + "() Failure!");
				return null;
			}
			System.out.println(">>>>>> [REST/POST] " + requestType + "() success: " + strResult);
			return strResult;
		} catch (Exception e) {
			System.err.println(">>>>>> [REST/POST] " + requestType + "() Exception: " + e);
			return null;
		}
	}
}
