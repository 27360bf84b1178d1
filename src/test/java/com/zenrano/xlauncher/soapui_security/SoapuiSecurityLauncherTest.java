/*
 * Checks the soapui_security session with Pro mode on and reports in a folder with a space. Each
 * test case's security scan summary becomes steps and its report is attached. A scan lists the
 * suite's test cases.
 */
package com.zenrano.xlauncher.soapui_security;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoapuiSecurityLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachTestCaseWithTheSecurityRunnerAndAttachesItsReport() throws Exception {
		Agent agent = new Agent(tmp);
		String printed = agent.run("soapui_security", "name=\"soapUI Pro\" value=\"false\"", "name=\"soapUI Pro\" value=\"true\"", "soapui/reports", "soapui/my reports");
		assertCall(printed, "run 11", 1, "| 8 | Total SecurityScans: 2", "| 1 | Total Failed SecurityScan Requests: 0",
				"attachment " + agent.demo + "/example/soapui/my reports/report.xml");
		// A single failed security scan request is enough to give run 12 status 2.
		assertCall(printed, "run 12", 2, "| 2 | Total Failed SecurityScan Requests: 1");
	}

	@Test
	void scanListsEachTestCaseOfTheSuite() throws Exception {
		String printed = new Agent(tmp).scan("soapui_security");
		assertTrue(printed.contains("test path=\"\" name=\"Shop\" testcases={1=Browse, 2=Pay}"), printed);
	}
}
