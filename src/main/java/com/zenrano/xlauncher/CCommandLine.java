package com.zenrano.xlauncher;

/**
 * Builds the command lines handed to the agent's runner, which splits them by the Windows rules.
 */
public class CCommandLine {

	/**
	 * @param value	a program argument
	 * @return the value as it is, or, when it is empty or holds a space, a tab or a double quote,
	 *         quoted by the Windows rules so that the program receives it as one argument, e.g.
	 *         "a \"b\" c\\" for a "b" c\
	 */
	public static String quoteArgument(String value) {
		if (value.length() > 0 && value.indexOf(' ') < 0 && value.indexOf('\t') < 0 && value.indexOf('"') < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder("\"");
		int backslashes = 0;
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				backslashes++;
				continue;
			}
			// backslashes before a quote are doubled and one more escapes the quote
			sb.append("\\".repeat(c == '"' ? backslashes * 2 + 1 : backslashes)).append(c);
			backslashes = 0;
		}
		// trailing backslashes are doubled so that they do not escape the closing quote
		return sb.append("\\".repeat(backslashes * 2)).append('"').toString();
	}
}
