/*
 * Checks the testoptimal session against a local HTTP server serving the models folder. Each
 * testcase becomes steps from the model's stats, and postRun ends with status 1. Stats without the
 * testcase fail to parse, and a stopped server gives connection refused.
 */
package com.zenrano.xlauncher.testoptimal;

import static com.zenrano.xlauncher.Agent.assertCall;

import com.sun.net.httpserver.HttpServer;
import com.zenrano.xlauncher.Agent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestOptimalServer;

class TestoptimalLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachTestcaseOfTheModelOnTheServer() throws Exception {
		Agent agent = new Agent(tmp);
		// Port 0 lets the system pick a free port, which then replaces the session's 8090.
		HttpServer server = TestOptimalServer.start(0, agent.demo.resolve("example/testoptimal/models").toFile());
		try {
			String printed = agent.run("testoptimal", ":8090", ":" + server.getAddress().getPort());
			assertCall(printed, "run 11", 1, "| 8 | browser = chrome", "| 8 | plugins = WebDriver", "| 8 | tc[browse]: passed", "| 8 | - step[product]: passed", "attachment /");
			assertCall(printed, "run 12", 2, "| 8 | tc[checkout]: failed", "| 8 | - step[basket]: passed", "| 8 | - step[payment]: failed");
			assertCall(printed, "postRun 1", 1);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void statsWithoutTestcasesOrFromNoServerFailTheRun() throws Exception {
		Agent agent = new Agent(tmp);
		HttpServer server = TestOptimalServer.start(0, agent.demo.resolve("example/testoptimal/models").toFile());
		// Renaming the testcase to search leaves the returned stats without it.
		String session = agent.session("testoptimal", ":8090", ":" + server.getAddress().getPort(), "name=\"browse\"", "name=\"search\"");
		try {
			assertCall(agent.run(session, false), "run 11", 2, "| 8 | Stats retrieved successfully", "| 2 | couldn't parse the stats: ", "attachment /");
		} finally {
			server.stop(0);
		}
		// The server is stopped by now, so the same session meets a closed port.
		assertCall(agent.run(session, false), "run 11", 2, "| 2 | Error while executing the test: Connection refused");
	}
}
