/*
 * Checks the soapui session. Each test case of the project runs, and the runner's summary becomes
 * steps with an attached report. Pro mode writes its report to the configured folder. A test case
 * absent from the project fails, and a scan lists suites with their test cases.
 */
package com.zenrano.xlauncher.soapui;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoapuiLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachTestCaseOfTheProjectAndReadsTheRunnerSummary() throws Exception {
		Agent agent = new Agent(tmp);
		String printed = agent.run("soapui");
		assertCall(printed, "run 11", 1, "| 6 | Time Taken: ", "| 1 | Total TestCases: 1 (0 failed)", "| 1 | Total Failed Assertions: 0", "attachment /");
		assertCall(printed, "run 12", 2, "| 2 | Total TestCases: 1 (1 failed)", "| 2 | Total Failed Assertions: 1");
		// Turns soapUI Pro on and moves the reports into a folder whose name holds a space;
		// report.xml must then be attached from there.
		printed = agent.run("soapui", "name=\"soapUI Pro\" value=\"false\"", "name=\"soapUI Pro\" value=\"true\"", "soapui/reports", "soapui/my reports");
		assertCall(printed, "run 11", 1, "attachment " + agent.demo + "/example/soapui/my reports/report.xml");
	}

	@Test
	void aTestCaseMissingFromTheProjectFails() throws Exception {
		String printed = new Agent(tmp).run("soapui", "name=\"Pay\"", "name=\"Refund\"");
		assertCall(printed, "run 12", 2, "| 2 | script interpretation failed", "| 1 | run: result file found");
	}

	@Test
	void scanListsTheSuitesAndTestCasesOfTheProjectFiles() throws Exception {
		String printed = new Agent(tmp).scan("soapui");
		assertTrue(printed.contains("test path=\"\" name=\"Shop\" testcases={1=Browse, 2=Pay}"), printed);
	}
}
