/*
 * Checks the svn session after setup.sh. It covers an export followed by a checkout, which keeps
 * the earlier export in a .old folder. It also covers an svn command on a missing repository path,
 * which fails the testcase.
 */
package com.zenrano.xlauncher.svn;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvnLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void exportsARevisionThenChecksOutInAnyCaseKeepingTheFormerExport() throws Exception {
		Agent agent = new Agent(tmp).setUp();
		// Writing Checkout with a capital C checks that the command value is matched whatever its
		// case.
		String printed = agent.run("svn", "value=\"checkout\"", "value=\"Checkout\"");
		assertCall(printed, "run 11", 1, "| 1 | execution succeeded");
		assertCall(printed, "run 21", 1, "| 1 | execution succeeded");
		// the launcher names its folders the Windows way: <export path>\ and <export path>.old\
		File export = new File(agent.demo + "/export\\");
		File old = new File(agent.demo + "/export.old\\");
		assertTrue(new File(export, ".svn").isDirectory() && new File(export, "archive").isDirectory());
		// Only the exported create.bat may be left in the .old folder.
		assertEquals("[create.bat]", java.util.Arrays.toString(old.list()));
	}

	@Test
	void aFailingSvnCommandFailsTheTestcase() throws Exception {
		String printed = new Agent(tmp).setUp().run("svn", "svnrepo/orders", "svnrepo/missing");
		assertCall(printed, "run 11", 2, "| 2 | execution failed");
	}
}
