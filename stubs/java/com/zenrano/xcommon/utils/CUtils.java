// Stand-in for the test agent's class (the agent is not in this repo).
package com.zenrano.xcommon.utils;

import java.awt.Component;

public class CUtils {
	private static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");

	public static String getExecutableName(String name) {
		return WINDOWS ? name + ".exe" : name;
	}

	public static String getBatchName(String name) {
		return WINDOWS ? name + ".bat" : name + ".sh";
	}

	/** @return the folder the agent runs in */
	public static String getCurrentLocation() {
		return System.getProperty("user.dir");
	}

	/** The agent is headless here: the message box is printed. */
	public static void showErrorMessage(Component parent, String title, String message, String hint, int type) {
		System.err.println(title + ": " + message.replaceAll("<[^>]*>", " ") + " " + hint.replaceAll("<[^>]*>", " "));
	}

	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
