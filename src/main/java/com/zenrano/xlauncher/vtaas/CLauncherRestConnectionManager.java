/*
 * Issues authenticated HTTP or HTTPS requests against the VTaaS base URL. There are two GET forms,
 * one returning the body as text and one saving it to a temporary file, plus one JSON POST. The
 * constructor parses the base URL once to choose the scheme and, for HTTPS, installs a TLS socket
 * factory and hostname verifier as JVM-wide defaults, which affects every later HttpsURLConnection
 * in the process. Each request appends a path to the base URL and sends the API key header. It
 * returns null rather than throwing on an unaccepted status or any error.
 */
package com.zenrano.xlauncher.vtaas;

import com.zenrano.xcommon.utils.CFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Connect to the VTaaS REST API, create the http/s connection with the right security context.
 */
public class CLauncherRestConnectionManager {

	private final String baseUrl;
	private final String apiKey;
	/**
	 * Fixed at construction from the base URL's scheme; also false when the base URL cannot be
	 * parsed.
	 */
	private final boolean httpsEnabled;
	
	public CLauncherRestConnectionManager(String cps_BaseUrl, String cps_ApiKey) {

		this.baseUrl = cps_BaseUrl;
		this.apiKey = cps_ApiKey;
		
		// Captured before any default is replaced, then set back as the default hostname verifier
		// for HTTPS.
		final HostnameVerifier cValidatingHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		final TrustManager[] cValidatingTrustManagers = null; // null: the JVM's default trust managers
		
		// initialize trust/certificate and hostname verifiers if necessary
		URL url = null;
		try {
			// On a parse failure the constructor returns early with httpsEnabled false; later
			// requests then fail while building their own URL and return null.
			url = new URL(cps_BaseUrl);
		} catch (Throwable e) {
			e.printStackTrace();
			this.httpsEnabled = false;
			return;
		}

		if (url.getProtocol().equalsIgnoreCase("https")) {
			System.out.println("the VTaaS server is an https/SSL server");
			this.httpsEnabled = true;
			System.out.println("==> checking its certificate and host name");
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				// Passing null key managers and null randomness, together with the null trust
				// managers, makes SSLContext.init fall back to the JVM defaults; any exception is
				// ignored and the previous defaults stay in place.
				sc.init(null, cValidatingTrustManagers, null);
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(cValidatingHostnameVerifier); 
			} catch (Exception ignore) {
			}
		} else {
			System.out.println("the XStudio server is an http server");
			this.httpsEnabled = false;
		}
	}
	
	public String getData(String customParams) {
		
    	HttpURLConnection conn = null;
    	try {

    		// customParams is appended as is, so the base URL plus "/status/42" gives the full
    		// request address.
    		URL url = new URL(this.baseUrl + customParams);
    		
    		System.out.println("connecting to url \"" + url + "\"");
    		
            try {
            	// The connection type follows the scheme cached in the constructor, not the scheme
            	// of this particular URL.
            	if (this.httpsEnabled) {
            		conn = (HttpsURLConnection)url.openConnection();
            	} else {
            		if (url.getProtocol().equalsIgnoreCase("http")) {
            			conn = (HttpURLConnection)url.openConnection();
            		}
            	}
				
				conn.setRequestMethod("GET");
		         
				conn.setRequestProperty("Cache-Control", "no-cache"); 
				conn.setRequestProperty("Cache-Control", "no-store"); 
				conn.setRequestProperty("X-API-KEY", apiKey);
				conn.setRequestProperty("Connection", "keep-alive");
			} catch (IllegalStateException e) {
				System.out.println("Already connected\n");
			}

            conn.connect();

            int statusCode = conn.getResponseCode();
            String statusMessage = conn.getResponseMessage();

            // Only 200 is accepted for GET; any other code, 201 included, has its error body read
            // for the log and returns null.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                  System.err.println("Server response: " + statusCode + " (" + statusMessage + ")");
            }
            
            if (statusCode != HttpURLConnection.HTTP_OK) {
              	String strError = CFileUtils.streamToString(conn.getErrorStream());
              	System.err.println("ERROR=" + strError);

            	try {
                	System.err.println("Disconnecting...");
                	conn.disconnect();
            	} catch (Exception e) {
                	System.err.println("Couldn't disconnect...");
            	}
              	System.err.println("returning null...");
            	return null;
            }

            // The whole body is read into one string before disconnecting.
            String strBody = CFileUtils.streamToString(conn.getInputStream());
            conn.disconnect();
            return strBody;
            		
    	} catch (Throwable e) {
           	System.err.println("Exception while communicating with VTaaS REST server: " + e );

        	try {
            	System.err.println("Disconnecting...");
            	conn.disconnect();
        	} catch (Exception e2) {
            	System.err.println("Couldn't disconnect...");
        	}
           	return null;
    	}
    	
	}
	
	public File downloadData(String customParams) {
		
    	HttpURLConnection conn = null;
    	try {

    		URL url = new URL(this.baseUrl + customParams);
    		
    		System.out.println("connecting to url \"" + url + "\"");
    		
            try {
            	if (this.httpsEnabled) {
            		conn = (HttpsURLConnection)url.openConnection();
            	} else {
            		if (url.getProtocol().equalsIgnoreCase("http")) {
            			conn = (HttpURLConnection)url.openConnection();
            		}
            	}
				
				conn.setRequestMethod("GET");
		         
				conn.setRequestProperty("Cache-Control", "no-cache"); 
				conn.setRequestProperty("Cache-Control", "no-store"); 
				conn.setRequestProperty("X-API-KEY", apiKey);
				conn.setRequestProperty("Connection", "keep-alive");
			} catch (IllegalStateException e) {
				System.out.println("Already connected\n");
			}

            conn.connect();

            int statusCode = conn.getResponseCode();
            String statusMessage = conn.getResponseMessage();

            if (statusCode != HttpURLConnection.HTTP_OK) {
                  System.err.println("Server response: " + statusCode + " (" + statusMessage + ")");
            }
            
            if (statusCode != HttpURLConnection.HTTP_OK) {
              	String strError = CFileUtils.streamToString(conn.getErrorStream());
              	System.err.println("ERROR=" + strError);

            	try {
                	System.err.println("Disconnecting...");
                	conn.disconnect();
            	} catch (Exception e) {
                	System.err.println("Couldn't disconnect...");
            	}
              	return null;
            }

            // The body is written to a temporary file that the caller then owns; the file is
            // returned only after the whole stream has been copied.
            File outputFile = CFileUtils.createTmpFile("tmp_video.wbm");
			CFileUtils.streamToFile(conn.getInputStream(), outputFile);
            conn.disconnect();
            return outputFile;
            		
    	} catch (Throwable e) {
           	System.err.println("Exception while communicating with XStudio REST server: " + e );

        	try {
            	System.err.println("Disconnecting...");
            	conn.disconnect();
        	} catch (Exception e2) {
            	System.err.println("Couldn't disconnect...");
        	}
        	return null;
    	}
    	
	}
	
	public String postData(String customParams, String jsonDataContent) {

    	HttpURLConnection connection = null;
    	try {

    		URL url = new URL(this.baseUrl + customParams);
    		
    		System.out.println("connecting to url \"" + url + "\"");
    		
            try {
            	if (this.httpsEnabled) {
            		connection = (HttpsURLConnection)url.openConnection();
            	} else {
            		if (url.getProtocol().equalsIgnoreCase("http")) {
            			connection = (HttpURLConnection)url.openConnection();
            		}
            	}
            	
            	// The JSON body is written inside the same try as the header setup, before
            	// connect; UTF-8 for the writer matches the charset in Content-Type.
            	connection.setRequestMethod("POST");

            	connection.setRequestProperty("Cache-Control", "no-cache"); 
            	connection.setRequestProperty("Cache-Control", "no-store"); 
            	connection.setRequestProperty("X-API-KEY", apiKey);
 				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            	
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
				writer.write(jsonDataContent);
				writer.flush();
				writer.close();

			} catch (IllegalStateException e) {
				System.out.println("Already connected\n");
			}
            
            connection.connect();
            
            int statusCode = connection.getResponseCode();
            String statusMessage = connection.getResponseMessage();

            // POST accepts both 200 and 201, unlike GET, and its error body is not read before
            // returning null.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
                  System.err.println("Server response: " + statusCode + " (" + statusMessage + ")");
            }

            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
            	try {
                	System.err.println("Disconnecting...");
                	connection.disconnect();
            	} catch (Exception e) {
                	System.err.println("Couldn't disconnect...");
            	}
              	System.err.println("returning null...");
            	return null;
            }

            String strBody = CFileUtils.streamToString(connection.getInputStream());
            connection.disconnect();
            return strBody;
    	} catch (Throwable e) {
           	System.err.println("Exception while communicating with XStudio REST server: " + e );

        	try {
            	System.err.println("Disconnecting...");
            	connection.disconnect();
        	} catch (Exception e2) {
            	System.err.println("Couldn't disconnect...");
        	}
        	return null;
    	}
    	
    }

	public String getBaseUrl() {
		return this.baseUrl;
	}
}
