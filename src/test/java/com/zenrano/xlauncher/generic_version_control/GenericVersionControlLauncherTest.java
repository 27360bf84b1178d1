/*
 * Checks the generic_version_control session. In a full run, preRun fetches the tests through a
 * loader script and run then runs them. When a repository attribute is missing, preRun fails. A
 * scan lists bat files already present in the checkout folder.
 */
package com.zenrano.xlauncher.generic_version_control;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xlauncher.Agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericVersionControlLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void preRunFetchesTheTestsWithTheLoaderThenRunRunsThem() throws Exception {
		Agent agent = new Agent(tmp).setUp();
		// After setUp has prepared the svn repository, the loader script is copied next to the
		// location CUtils.getCurrentLocation reports, replacing any earlier copy.
		Files.copy(agent.demo.resolve("example/svn_loader.sh"), Paths.get(CUtils.getCurrentLocation(), "svn_loader.sh"), StandardCopyOption.REPLACE_EXISTING);
		// Pointing the checkout at a folder name with a space checks that both the load and the
		// runs handle it.
		String printed = agent.run("generic_version_control", "example/checkout", "example/my checkout");
		assertCall(printed, "preRun 1", 1, "| 1 | VCS upload we got the needed parameters", "| 1 | vcs upload succeeded");
		assertCall(printed, "run 11", 1, "| 1 | order of 3 created");
		assertCall(printed, "run 12", 2, "| 2 | no order without a quantity");
	}

	@Test
	void missingAttributesStopTheLoad() throws Exception {
		String printed = new Agent(tmp).run("generic_version_control", "name=\"com.zenrano.vcs.repository.name\"", "name=\"other\"");
		assertCall(printed, "preRun 1", 2, "| 2 | VCS upload - not having all parameters");
	}

	@Test
	void scanListsTheBatFilesFetchedBefore() throws Exception {
		Agent agent = new Agent(tmp);
		agent.write("example/checkout/orders/create.bat", "");
		String printed = agent.scan("generic_version_control");
		assertTrue(printed.contains("test path=\"orders\" name=\"create\""), printed);
	}
}
