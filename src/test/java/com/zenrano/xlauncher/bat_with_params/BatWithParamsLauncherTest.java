/*
 * Checks the bat_with_params session. A synchronous run reads each testcase's log after the script
 * ends. An asynchronous run waits for the script's completion file. A script that writes no result
 * must fail in both modes, and a scan lists the test files.
 */
package com.zenrano.xlauncher.bat_with_params;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatWithParamsLauncherTest {
	@TempDir
	Path tmp;

	/**
	 * Replacement text that sets the synchronous executable setting to false; it is always passed
	 * right after the true setting it replaces.
	 */
	private static final String ASYNCHRONOUS = "name=\"Synchronous executable\" value=\"false\"";

	@Test
	void synchronousRunReadsTheLogAfterTheEnd() throws Exception {
		Agent agent = new Agent(tmp);
		// Copies create.bat into a folder whose name holds a space and points the session's test
		// path there, so the run checks that such a path still reaches the script.
		agent.write("example/bat/my orders/create.bat", Files.readString(agent.demo.resolve("example/bat/orders/create.bat")));
		String printed = agent.run("bat_with_params", "path=\"orders\"", "path=\"my orders\"");
		assertCall(printed, "run 11", 1, "| 1 | execution succeeded", "| 8 | testcase /testcaseIndex=1 orders 3", "| 1 | order of 3 created");
		assertCall(printed, "run 12", 2, "| 2 | execution failed", "| 2 | no order without a quantity");
	}

	@Test
	void asynchronousRunWaitsForTheCompletionFile() throws Exception {
		String printed = new Agent(tmp).run("bat_with_params", "name=\"Synchronous executable\" value=\"true\"", ASYNCHRONOUS);
		assertCall(printed, "run 11", 1, "| 1 | order of 3 created");
		assertCall(printed, "run 12", 2, "| 2 | no order without a quantity");
	}

	@Test
	void aScriptThatWritesNoResultFailsInBothModes() throws Exception {
		Agent agent = new Agent(tmp);
		agent.write("example/bat/orders/create.bat", "echo nothing written\n");
		assertCall(agent.run("bat_with_params"), "run 11", 2, "| 1 | execution succeeded", "| 2 | run: result file not found!");
		// Besides the asynchronous switch, the value 10 becomes 1, so the expected failure is a
		// timeout of 1 seconds rather than a missing result file.
		assertCall(agent.run("bat_with_params", "name=\"Synchronous executable\" value=\"true\"", ASYNCHRONOUS, "value=\"10\"", "value=\"1\""),
				"run 11", 2, "| 2 | timeout of 1 seconds to execute the test case expired");
	}

	@Test
	void scanListsTheTestFiles() throws Exception {
		String printed = new Agent(tmp).scan("bat_with_params");
		assertTrue(printed.contains("test path=\"orders\" name=\"create\""), printed);
	}
}
