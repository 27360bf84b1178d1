/*
 * Checks the robot_framework_v3 session in both run types. Tests runs each testcase on its own
 * with its variables and turns keywords into steps. Test suites runs the whole suite once at
 * preRun, then reads each testcase from the result. A scan lists the robot files with their
 * testcases.
 */
package com.zenrano.xlauncher.robot_framework_v3;

import static com.zenrano.xlauncher.Agent.assertCall;
import static com.zenrano.xlauncher.Agent.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RobotFrameworkV3LauncherTest {
	@TempDir
	Path tmp;

	@Test
	void testsRunTypeRunsEachTestcaseWithItsVariablesAndReportsFailingKeywords() throws Exception {
		Agent agent = new Agent(tmp);
		String printed = agent.run("robot_framework_v3");
		// Initialize attaches the setup console output to the session as a whole, not to a
		// testcase.
		assertCall(printed, "initialize", 1, "session attachment " + agent.demo + "/example/robot/setup_console.txt");
		assertCall(printed, "run 11", 1, "| 1 | [b][SUCCESS][/b] Log {[i]adding 3 items[/i]}", "| 8 | - ${ITEMS} > 0",
				"attachment " + agent.demo + "/example/robot/shop/rf_log.html", "/rf_output.xml", "/cart.robot", "/rf_report.html.zip");
		assertCall(printed, "run 12", 2, "| 2 | [b][FAILURE][/b] Should Be Equal As Integers {[i]cart is not empty: 1 != 0[/i]}", "| 8 | - cart is not empty");
	}

	@Test
	void testSuitesRunTypeRunsTheSuiteOnceAndReadsEachTestcase() throws Exception {
		// Besides switching the run type, the pairs add a testcase 13 named Checkout that the cart
		// suite does not hold, so run 13 must report it as not found.
		String printed = new Agent(tmp).run("robot_framework_v3", "value=\"Tests\"", "value=\"Test suites\"",
				"<testcase id=\"12\" index=\"2\" name=\"Remove Too Many\" extra=\"\"/>",
				"<testcase id=\"12\" index=\"2\" name=\"Remove Too Many\" extra=\"\"/><testcase id=\"13\" index=\"3\" name=\"Checkout\" extra=\"\"/>");
		assertCall(printed, "preRun 1", 1, "| 8 | executing full testsuite cart...");
		assertCall(printed, "run 11", 1, "adding 1 items", "/rf_report.html.zip");
		assertCall(printed, "run 12", 2, "cart is not empty: 1 != 0");
		// The suite's files are attached to run 11 only; run 12's block must hold no attachment at
		// all.
		assertFalse(call(printed, "run 12").contains("attachment"));
		assertCall(printed, "run 13", 2, "| 2 | run: testcase name not found in result file");
	}

	@Test
	void scanListsTheRobotFilesAndTheirTestCases() throws Exception {
		String printed = new Agent(tmp).scan("robot_framework_v3");
		assertTrue(printed.contains("test path=\"shop\" name=\"cart\" testcases={1=Add Items, 2=Remove Too Many}"), printed);
	}
}
