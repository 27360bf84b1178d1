/*
 * Checks the pyunit session. Each unittest script runs, and its console report becomes steps with
 * status 1 or 2 as it passed or failed. A script with no tests fails, and a scan lists the
 * scripts.
 */
package com.zenrano.xlauncher.pyunit;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PyunitLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachUnittestScriptAndReadsItsReport() throws Exception {
		String printed = new Agent(tmp).run("pyunit");
		assertCall(printed, "run 11", 1, "| 1 | execution process succeeded", "| 6 | Ran 1 test in");
		assertCall(printed, "run 21", 2, "| 2 | execution process failed", "| 2 | FAIL: test_square (__main__.Products", "| 6 | Ran 2 tests in", "| 2 | FAILED (failures=1)");
	}

	@Test
	void aScriptWithoutTestsFails() throws Exception {
		Agent agent = new Agent(tmp);
		// sums.py becomes a script that calls unittest.main with no test case defined, so it
		// reports Ran 0 tests, which must count as a failure.
		agent.write("example/pyunit/maths/sums.py", "import unittest\nunittest.main()\n");
		assertCall(agent.run("pyunit"), "run 11", 2, "| 2 | Ran 0 tests in");
	}

	@Test
	void scanListsTheTestFiles() throws Exception {
		String printed = new Agent(tmp).scan("pyunit");
		assertTrue(printed.contains("test path=\"maths\" name=\"products\""), printed);
		assertTrue(printed.contains("test path=\"maths\" name=\"sums\""), printed);
	}
}
