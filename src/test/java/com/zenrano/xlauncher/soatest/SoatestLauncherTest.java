/*
 * Checks the soatest session. PreRun runs all executable testcases in one command, and run then
 * reads each from the shared report. A testcase with no fail count takes its failures as total
 * minus passes. A report that is not XML is invalid, and a scan lists the tst files.
 */
package com.zenrano.xlauncher.soatest;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoatestLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void preRunRunsTheExecutableTestcasesAndRunReadsEachFromTheReport() throws Exception {
		String printed = new Agent(tmp).run("soatest");
		// PreRun must pass one -testName per testcase, each wrapped in ^" quotes, all in a single
		// command.
		assertCall(printed, "preRun 1", 1, "-testName ^\"Transfer^\" -testName ^\"Overdraft^\" -testName ^\"Refund^\" -showdetails -report");
		assertFalse(printed.contains("Closing"), printed);
		assertCall(printed, "run 11", 1, "| 1 | [b]2[/b] row success", "| 2 | [b]0[/b] row failed", "| 1 | - Inner Test: [b]debit[/b]", "/soareport_");
		assertCall(printed, "run 12", 2, "| 2 | Inner Test Suite: [b]limits[/b]", "| 2 | ---> Inner TestCase: [b]amount=500[/b]", "| 1 | ---> Inner TestCase: [b]amount=5[/b]");
		assertFalse(printed.contains("run 14"), printed);
	}

	@Test
	void withoutAFailCountTheFailuresAreTheTotalLessThePasses() throws Exception {
		// Testcase 13 has no fail count, so its failures are derived: a total of 3 less 1 pass
		// gives the 2 failed rows expected here.
		assertCall(new Agent(tmp).run("soatest"), "run 13", 2, "| 1 | [b]1[/b] row success", "| 2 | [b]2[/b] row failed", "| 2 | - Inner Test: [b]partial[/b]");
	}

	@Test
	void aReportThatIsNotXmlIsAnInvalidResultFile() throws Exception {
		Agent agent = new Agent(tmp);
		agent.write("example/soatest/bank/transfers.tst", "echo not written\n");
		assertCall(agent.run("soatest"), "run 11", 2, "| 2 | run: invalid result file!");
	}

	@Test
	void scanListsTheTstFilesOfTheWorkspace() throws Exception {
		String printed = new Agent(tmp).scan("soatest");
		assertTrue(printed.contains("test path=\"bank\" name=\"transfers\""), printed);
	}
}
