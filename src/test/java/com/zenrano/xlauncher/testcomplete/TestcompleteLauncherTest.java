/*
 * Checks the testcomplete session. Each exit code a project suite ends with maps to a status, and
 * a failure attaches the log file, while a failure with no earlier log reports none. A tool that
 * floods its console must not hang the run, and a scan lists the project suites.
 */
package com.zenrano.xlauncher.testcomplete;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestcompleteLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void mapsEachExitCodeOfTheProjectToAStatus() throws Exception {
		Agent agent = new Agent(tmp);
		// The two added suites exit with 3 and 7; run 14 expects 3 to give status 0, not executed,
		// and run 15 expects 7 to give status 2, failed.
		agent.write("example/testcomplete/Shop/Wishlist.mds", "exit 3\n");
		agent.write("example/testcomplete/Shop/Crash.mds", "exit 7\n");
		String printed = agent.run("testcomplete", "</test>",
				"<testcase id=\"14\" index=\"4\" name=\"Wishlist\" extra=\"\"/><testcase id=\"15\" index=\"5\" name=\"Crash\" extra=\"\"/></test>");
		assertCall(printed, "run 11", 1, "| 1 | Test succeeded");
		assertCall(printed, "run 12", 3, "| 3 | Test with indefinite status");
		assertCall(printed, "run 13", 2, "| 2 | Test failed", "| 8 | See logfile ", "attachment /");
		assertCall(printed, "run 14", 0, "| 0 | Test not executed");
		assertCall(printed, "run 15", 2, "| 2 | Test failed");
		// a tool that writes more to its console than a pipe holds
		agent.write("tools/testcomplete/bin/TestComplete.exe", "#!/bin/sh\nhead -c 1000000 /dev/zero\n");
		// The tool now prints a million zero bytes; if that output were left unread the tool could
		// block on a full pipe, so the 60 second preemptive limit fails the test instead of
		// hanging.
		assertCall(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> agent.run("testcomplete")), "run 11", 1, "| 1 | Test succeeded");
	}

	@Test
	void aFailureWithoutEarlierLogsHasNoLogFile() throws Exception {
		String printed = new Agent(tmp).run("testcomplete", "name=\"Checkout\"", "name=\"Payment\"");
		assertCall(printed, "run 11", 2, "| 2 | logfile not found!");
	}

	@Test
	void scanListsTheProjectSuites() throws Exception {
		String printed = new Agent(tmp).scan("testcomplete");
		assertTrue(printed.contains("test path=\"Shop\" name=\"Checkout\""), printed);
		assertTrue(printed.contains("test path=\"Shop\" name=\"Payment\""), printed);
	}
}
