/*
 * Checks the jar session after setup.sh has built the demo jar. It covers a run that attaches the
 * jar's trace and generated file, and a jar ending in error followed by a second test that runs
 * clean. It also covers a configuration parameter missing at initialize, which gives status 6.
 */
package com.zenrano.xlauncher.jar;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsTheJarAndAttachesItsTraceAndGeneratedFile() throws Exception {
		Agent agent = setUp();
		String printed = agent.run("jar");
		assertCall(printed, "run 11", 1, "| 1 | JAR execution process succeeded",
				"attachment " + agent.demo + "/example/jar/jar_traces.txt", "attachment " + agent.demo + "/example/jar/greeting.txt");
		// The trace must hold exactly the jar's single output line.
		assertEquals("wrote greeting.txt\n", Files.readString(agent.demo.resolve("example/jar/jar_traces.txt")));
	}

	@Test
	void aJarEndingInErrorFailsTheTestcaseAndTheNextTestRunsWithoutItsOptions() throws Exception {
		// The first pair turns the argument 0 after greeting.txt into 3 so the jar ends in error.
		// The second pair appends a test 2 with no options, and run 21 must still succeed.
		String printed = setUp().run("jar", "greeting.txt 0", "greeting.txt 3",
				"</session>", "<test id=\"2\" path=\"\" name=\"hello\"><testcase id=\"21\" index=\"1\" name=\"app\"/></test></session>");
		assertCall(printed, "run 11", 2, "| 2 | JAR execution process failed");
		assertCall(printed, "run 21", 1, "| 1 | JAR execution process succeeded");
	}

	@Test
	void aMissingConfigurationValueGivesStatus6() throws Exception {
		assertCall(new Agent(tmp).run("jar", "name=\"Generated file path\"", "name=\"Other\""), "initialize", 6, "missing configuration parameter Jar/Generated file path");
	}

	private Agent setUp() throws Exception {
		return new Agent(tmp).setUp();
	}
}
