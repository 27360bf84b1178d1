/*
 * Checks the katalon session. Each test suite runs, and its JUnit report becomes one step per
 * Katalon testcase, along with counts of tried and failed cases. A scan lists the suites under
 * Test Suites.
 */
package com.zenrano.xlauncher.katalon;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KatalonLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachSuiteAndReadsItsJunitReport() throws Exception {
		Agent agent = new Agent(tmp);
		// Adds a card parameter beside user; the execution log read at the end must show both
		// values, which proves the parameters reached the suite.
		String printed = agent.run("katalon", "<param name=\"user\" value=\"bob\"/>", "<param name=\"user\" value=\"bob\"/><param name=\"card\" value=\"visa\"/>");
		// The report path checked last is attached from the suite's xstudio_output folder.
		assertCall(printed, "run 11", 1, "| 8 | Test case tried  --> 1", "| 1 | Katalon Test case succeeded : <testcase name=\"Test Cases/Login\"",
				"| 1 | The test was executed and all katalon test case passed", "/shop/xstudio_output/JUnit_Report.xml");
		assertCall(printed, "run 21", 2, "| 2 | XStudio Test case failed", "| 8 | Test case failed  --> 1",
				"| 2 | Katalon Test case failed : <testcase name=\"Test Cases/Checkout\"", "| 2 | The test was executed but some katalon test cases failed");
		assertTrue(Files.readString(agent.demo.resolve("example/katalon/shop/xstudio_output/execution0.log")).contains("card declined for user=bob card=visa"));
	}

	@Test
	void scanListsTheTestSuites() throws Exception {
		String printed = new Agent(tmp).scan("katalon");
		assertTrue(printed.contains("test path=\"shop/Test Suites\" name=\"full\""), printed);
		assertTrue(printed.contains("test path=\"shop/Test Suites\" name=\"smoke\""), printed);
	}
}
