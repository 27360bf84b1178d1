/*
 * Checks the phpunit session. Each test file runs, whether it sits in a folder or in the root, and
 * phpunit's text report becomes steps. A scan lists the test files of a folder.
 */
package com.zenrano.xlauncher.phpunit;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xlauncher.Agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhpunitLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachTestFileInTheRootOrAFolderAndReadsPhpunitsReport() throws Exception {
		Agent agent = new Agent(tmp);
		// CartTest.php is moved to the phpunit root and its session path emptied, so run 11 checks
		// a test that has no folder.
		Files.move(agent.demo.resolve("example/phpunit/shop/CartTest.php"), agent.demo.resolve("example/phpunit/CartTest.php"));
		String printed = agent.run("phpunit", "path=\"shop\" name=\"CartTest\"", "path=\"\" name=\"CartTest\"");
		assertCall(printed, "run 11", 1, "| 8 | PHPUnit ", "| 1 | OK (1 test, 1 assertion)");
		assertCall(printed, "run 21", 2, "| 2 | execution process failed", "| 2 | There was 1 failure:", "| 2 | PriceTest::testDiscountdiscount is 10");
	}

	@Test
	void scanListsTheTestFiles() throws Exception {
		String printed = new Agent(tmp).scan("phpunit");
		assertTrue(printed.contains("test path=\"shop\" name=\"CartTest\""), printed);
		assertTrue(printed.contains("test path=\"shop\" name=\"PriceTest\""), printed);
	}
}
