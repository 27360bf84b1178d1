package com.zenrano.xlauncher.testoptimal;

import static com.zenrano.xlauncher.Agent.assertCall;
import static com.zenrano.xlauncher.Agent.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
	void statsWithoutTestcasesOrFromNoServerAreNoResult() throws Exception {
		Agent agent = new Agent(tmp);
		HttpServer server = TestOptimalServer.start(0, agent.demo.resolve("example/testoptimal/models").toFile());
		String session = agent.session("testoptimal", ":8090", ":" + server.getAddress().getPort(), "name=\"browse\"", "name=\"search\"");
		try {
			// the launcher hands back no status when the stats hold no tcList
			assertTrue(call(agent.run(session, false), "run 11").startsWith("run 11: null"));
		} finally {
			server.stop(0);
		}
		assertCall(agent.run(session, false), "run 11", 2, "| 2 | Error while executing the test: Connection refused");
	}
}
