package com.zenrano.xlauncher;

import com.zenrano.xcommon.utils.CUtils;

import java.io.File;

/**
 * Waits for the file an asynchronous test script writes when it is done.
 */
public class CTimeoutListener {
	private static final long POLL_INTERVAL = 200;	// in milliseconds

	/**
	 * @param file		the file to wait for
	 * @param timeout	in seconds
	 * @return 1 once the file exists, 0 when the timeout expires first
	 */
	public static int waitForFile(File file, int timeout) {
		long end = System.currentTimeMillis() + timeout * 1000L;
		while (!file.exists()) {
			if (System.currentTimeMillis() >= end) {
				return 0;
			}
			CUtils.sleep(POLL_INTERVAL);
		}
		return 1;
	}
}
