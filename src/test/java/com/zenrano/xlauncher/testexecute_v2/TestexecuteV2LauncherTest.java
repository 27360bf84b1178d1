/*
 * Checks the testexecute_v2 session in two run types. Full project runs each project of the suite.
 * Tests runs each test of one project and maps its exit code to a status. Runs must also finish
 * when the tool floods its console.
 */
package com.zenrano.xlauncher.testexecute_v2;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestexecuteV2LauncherTest {
	@TempDir
	Path tmp;

	@Test
	void fullProjectRunsEachProjectOfTheSuite() throws Exception {
		Agent agent = new Agent(tmp);
		String printed = agent.run("testexecute_v2");
		assertCall(printed, "run 11", 1, "| 1 | Test succeeded");
		assertCall(printed, "run 12", 2, "| 2 | Test failed", "| 8 | See logfile ", "attachment /");
		// a tool that writes more to its console than a pipe holds
		agent.write("tools/testexecute/bin/TestExecute.exe", "#!/bin/sh\nhead -c 1000000 /dev/zero\n");
		assertCall(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> agent.run("testexecute_v2")), "run 11", 1, "| 1 | Test succeeded");
	}

	@Test
	void otherRunTypeRunsEachTestOfTheProjectAndMapsItsExitCode() throws Exception {
		Agent agent = new Agent(tmp);
		// The project script exits with 0, 1, 2 or 3 for Create, Cancel, Refund and Ship, and with
		// 9 for any other name such as Pack.
		agent.write("example/testexecute/Store/Orders.mds", "case $1 in Create) exit 0;; Cancel) exit 1;; Refund) exit 2;; Ship) exit 3;; esac; exit 9\n");
		// The pairs switch to Tests and make the project Orders with testcases Create, Cancel,
		// Refund, Ship and Pack. The exits then map 0 to status 1, 1 to 3, 2 to 2, 3 to 0, and 9
		// to 2.
		String printed = agent.run("testexecute_v2", "value=\"Full project\"", "value=\"Tests\"", "name=\"Store\" extra", "name=\"Orders\" extra",
				"name=\"Orders\" extra=\"\"/>", "name=\"Create\" extra=\"\"/>", "name=\"Returns\" extra=\"\"/>",
				"name=\"Cancel\" extra=\"\"/><testcase id=\"13\" index=\"3\" name=\"Refund\" extra=\"\"/>"
						+ "<testcase id=\"14\" index=\"4\" name=\"Ship\" extra=\"\"/><testcase id=\"15\" index=\"5\" name=\"Pack\" extra=\"\"/>");
		assertCall(printed, "run 11", 1, "| 1 | Test succeeded");
		assertCall(printed, "run 12", 3, "| 3 | Test succeeded but with warnings");
		assertCall(printed, "run 13", 2, "| 2 | Test failed", "attachment /");
		assertCall(printed, "run 14", 0, "| 0 | Test not executed");
		assertCall(printed, "run 15", 2, "| 2 | Test failed");
	}
}
