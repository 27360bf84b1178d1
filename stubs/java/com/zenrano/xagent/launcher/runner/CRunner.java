// Stand-in for the test agent's process runner (the agent is not in this repo). The command line is
// split by the Windows rules the launchers quote it for and the program is started directly; a .bat
// file runs through sh, in the place of cmd.exe.
package com.zenrano.xagent.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CRunner {
	private final String name;
	private final String commandLine;
	private final File workingDir;

	public CRunner(String name, String commandLine, File workingDir) {
		this.name = name;
		this.commandLine = commandLine;
		this.workingDir = workingDir;
	}

	public short requestAction(short action, short timeout) {
		return requestAction(action, timeout, null);
	}

	/**
	 * Starts the command; timeout -1 returns once it has started, -2 waits for its end.
	 * Standard output and error go to the output file when one is given.
	 * @return 2 when the process could not start or, waited for, ended with a non-zero exit; else 1
	 */
	public short requestAction(short action, short timeout, File output) {
		List<String> command = splitCommandLine(commandLine);
		if (command.get(0).toLowerCase().endsWith(".bat")) {
			command.add(0, "sh");
		}
		System.out.println("[runner " + name + "] " + command);
		ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true);
		builder.redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output));
		try {
			Process process = builder.start();
			if (timeout == -1) {
				return 1;
			}
			return (short) (process.waitFor() == 0 ? 1 : 2);
		} catch (IOException | InterruptedException e) {
			System.out.println("[runner " + name + "] failed: " + e);
			return 2;
		}
	}

	/** Splits a command line as Windows programs do: quotes group, backslashes escape quotes. */
	static List<String> splitCommandLine(String line) {
		List<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\') {
				int backslashes = 1;
				while (i + backslashes < line.length() && line.charAt(i + backslashes) == '\\') {
					backslashes++;
				}
				boolean beforeQuote = i + backslashes < line.length() && line.charAt(i + backslashes) == '"';
				arg.append("\\".repeat(beforeQuote ? backslashes / 2 : backslashes));
				i += backslashes - 1;
				if (beforeQuote && backslashes % 2 == 1) {
					arg.append('"');
					i++;
				}
				inArg = true;
			} else if (c == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					arg.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
				inArg = true;
			} else if ((c == ' ' || c == '\t') && !quoted) {
				if (inArg) {
					args.add(arg.toString());
					arg.setLength(0);
					inArg = false;
				}
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		if (inArg) {
			args.add(arg.toString());
		}
		return args;
	}
}
