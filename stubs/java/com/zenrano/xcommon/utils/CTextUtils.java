// Stand-in for the test agent's class (the agent is not in this repo).
package com.zenrano.xcommon.utils;

import java.util.regex.Pattern;

public class CTextUtils {
	/** Escapes a value for a JSON string literal. */
	public static String escapeJsonValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Makes a text match itself literally in a regular expression. */
	public static String escapeStringforRegex(String text) {
		return Pattern.quote(text);
	}

	/** Turns the XML entities left in an attribute value back into their characters. */
	public static String unescapeAttributeString(String value) {
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
