package com.zenrano.xlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xagent.launcher.CAgentExample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the README's sessions through the example agent, on a copy of stubs/ made in a temporary
 * folder that stands for /tmp/demo.
 */
public final class Agent {
	public static final Path STUBS = Paths.get(System.getProperty("project.basedir", ".."), "stubs");

	public final Path demo;

	public Agent(Path temporaryFolder) throws IOException {
		demo = temporaryFolder.toRealPath();
		try (Stream<Path> files = Files.walk(STUBS)) {
			for (Path source : (Iterable<Path>) files::iterator) {
				Path target = demo.resolve(STUBS.relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	/** Reads the session example/<name>.xml pointed at this copy, with the given replacements (pairs). */
	public String session(String name, String... replacements) throws IOException {
		String xml = Files.readString(demo.resolve("example/" + name + ".xml")).replace("/tmp/demo", demo.toString());
		for (int i = 0; i < replacements.length; i += 2) {
			assertTrue(xml.contains(replacements[i]), replacements[i]);
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		return xml;
	}

	/** Runs (or scans) a session as the example start does and returns what it prints. */
	public String run(String sessionXml, boolean scan) throws Exception {
		Path file = Files.createTempFile(demo, "session", ".xml");
		Files.writeString(file, sessionXml);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		CAgentExample.run(file.toFile(), scan, new PrintStream(printed, true, StandardCharsets.UTF_8));
		return printed.toString(StandardCharsets.UTF_8);
	}

	public String run(String name, String... replacements) throws Exception {
		return run(session(name, replacements), false);
	}

	public String scan(String name, String... replacements) throws Exception {
		return run(session(name, replacements), true);
	}

	/** Runs example/setup.sh as the README does (svn repository, svn.exe link, demo jar). */
	public Agent setUp() throws Exception {
		assertEquals(0, new ProcessBuilder("sh", demo + "/example/setup.sh").inheritIO().start().waitFor());
		return this;
	}

	/** Writes an executable file under the copy. */
	public Path write(String relativePath, String content) throws IOException {
		Path file = demo.resolve(relativePath);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		file.toFile().setExecutable(true);
		return file;
	}

	/** @return what the example printed for one call ("run 11", "initialize"...): its status and steps */
	public static String call(String printed, String call) {
		int start = printed.indexOf(call + ": ");
		assertTrue(start >= 0, call + " not in:\n" + printed);
		Matcher next = Pattern.compile("\n(initialize|preRun \\d+|run \\d+|postRun \\d+|terminate): ").matcher(printed);
		return next.find(start + 1) ? printed.substring(start, next.start()) : printed.substring(start);
	}

	/** Asserts that one call returned the status and holds each of the texts. */
	public static void assertCall(String printed, String call, int status, String... texts) {
		String lines = call(printed, call);
		assertTrue((lines + "\n").startsWith(call + ": status " + status + "\n"), lines);
		for (String text : texts) {
			assertTrue(lines.contains(text), "'" + text + "' not in:\n" + lines);
		}
	}
}
