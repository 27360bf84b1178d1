// Stand-in for the test agent's class (the agent is not in this repo).
package com.zenrano.xcommon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CCalendarUtils {
	public static String getCurrentTime() {
		return millisTimeToDateString(System.currentTimeMillis());
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String millisTimeToDateString(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
	}
}
