/*
 * Checks the python session. Each testcase runs check.py and reports the steps its log held, with
 * initialize and terminate both at status 1. A scan walks nested folders and lists only python
 * scripts. A missing Python install path fails initialize.
 */
package com.zenrano.xlauncher.python;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachTestcaseAndReadsTheStepsItsScriptLogged() throws Exception {
		Agent agent = new Agent(tmp);
		String printed = agent.run("python");
		assertCall(printed, "initialize", 1);
		assertCall(printed, "run 11", 1, "| 8 | user is alice", "| 1 | login accepted", "attachment " + agent.demo + "/example/python/login/check_1.txt");
		assertCall(printed, "run 12", 2, "| 8 | user is bob", "| 2 | login refused");
		assertCall(printed, "terminate", 1);
		// a success line that ends with its marker
		agent.write("example/python/login/check.py", "import sys\nlog = [arg for arg in sys.argv if arg.startswith('/log=')][0][5:]\n"
				+ "open(log, 'w').write('2026-01-01 10:00:00 [Success]\\n')\nopen('test_completed.txt', 'w').close()\n");
		// The new script takes its log path from the /log= argument, writes one line ending in
		// [Success] and creates test_completed.txt, so run 12, which failed before, now succeeds.
		assertCall(agent.run("python"), "run 12", 1, "| 1 | run: result file found");
	}

	@Test
	void scanListsThePythonScriptsOfTheFolderTree() throws Exception {
		Agent agent = new Agent(tmp);
		agent.write("example/python/billing/invoices/total.py", "");
		agent.write("example/python/billing/readme.txt", "");
		String printed = agent.scan("python");
		assertTrue(printed.contains("test path=\"login\" name=\"check\""), printed);
		assertTrue(printed.contains("test path=\"billing/invoices\" name=\"total\""), printed);
		// A file that is not a .py script must not be listed.
		assertTrue(!printed.contains("readme"), printed);
	}

	@Test
	void aMissingConfigurationValueFailsInitialize() throws Exception {
		Agent agent = new Agent(tmp);
		// Replacing the whole parameter element with an empty string removes it from the session.
		String printed = agent.run("python", "<param category=\"Python\" name=\"Python install path\" value=\"/usr/bin\"/>", "");
		assertCall(printed, "initialize", 2, "Exception during initialize: missing configuration parameter Python/Python install path");
	}
}
