/*
 * Checks the autoit session on a fresh copy of the stubs for each test. A normal run should
 * report, for each testcase, the log lines and attachments its script left. A script that writes
 * its log but never completes should time out. A scan should list the au3 scripts.
 */
package com.zenrano.xlauncher.autoit;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoitLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsTheScriptAndReadsItsLogAndAttachments() throws Exception {
		Agent agent = new Agent(tmp);
		String printed = agent.run("autoit");
		assertCall(printed, "run 11", 1, "| 8 | testcase 1 started", "| 1 | 2 + 2 = 4", "attachment " + agent.demo + "/example/autoit/attachments/screen_1.txt");
		assertCall(printed, "run 12", 2, "| 2 | 2 + 2 = 5", "attachments/screen_2.txt");
		// The attachment reported for run 11 must not show up again in run 12's block.
		assertTrue(!Agent.call(printed, "run 12").contains("screen_1.txt"), printed);
	}

	@Test
	void aScriptThatNeverCompletesTimesOut() throws Exception {
		Agent agent = new Agent(tmp);
		agent.write("example/autoit/calculator/addition.au3", "echo '[Success] too early' > log.txt\n");
		assertCall(agent.run("autoit", "value=\"10\"", "value=\"1\""), "run 11", 2, "| 2 | timeout of 1 seconds to execute the test case expired");
	}

	@Test
	void scanListsTheAu3Scripts() throws Exception {
		String printed = new Agent(tmp).scan("autoit");
		assertTrue(printed.contains("test path=\"calculator\" name=\"addition\""), printed);
	}
}
