/*
 * Runs the vtaas launcher through Agent against local servers and checks, with assertCall, what
 * each launcher call prints. The labels match the ones CAgentExample prints ("run " plus the
 * testcase id), and the step lines follow CReturnStatus's "date | status | message" layout. Each
 * test starts its own standin.VtaasServer and stops it in a finally block, so a failed assertion
 * still frees the port. The last test covers a wrong key, a stopped server and an HTTPS server
 * built here from a keytool-made certificate.
 */
package com.zenrano.xlauncher.vtaas;

import static com.zenrano.xlauncher.Agent.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenrano.xlauncher.Agent;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VtaasServer;

class VtaasLauncherTest {
	@TempDir
	Path tmp;

	@Test
	void runsEachTestcaseScenarioAndAttachesItsVideo() throws Exception {
		Agent agent = new Agent(tmp);
		// Port 0 lets the system choose a free port; the real one is read back from
		// getAddress().getPort() and handed to agent.run after ":8091".
		HttpServer server = VtaasServer.start(0, "demo-key");
		try {
			String printed = agent.run("vtaas", ":8091", ":" + server.getAddress().getPort());
			assertCall(printed, "run 11", 1, "| 1 | Testcase run 1 successfully started...", "| 8 | Open the home page", "| 8 | Read the offers",
					"| 1 | Testcase result for 1: PASS", "attachment /");
			// The result message of testcase 12 runs over two lines, so the expected text holds a
			// newline before the reason.
			assertCall(printed, "run 12", 2, "| 8 | Open the basket", "| 2 | Testcase result for 2: FAIL\nexpected result not found: Your basket");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aTargetThatCannotBeFetchedFailsTheRun() throws Exception {
		Agent agent = new Agent(tmp);
		HttpServer server = VtaasServer.start(0, "demo-key");
		try {
			// Marking testcase 12 executable="false" makes CAgentExample skip its run call, so
			// only run 11 is checked; "shop.html" is passed together with "missing.html".
			String printed = agent.run("vtaas", ":8091", ":" + server.getAddress().getPort(), "shop.html", "missing.html", "<testcase id=\"12\"", "<testcase executable=\"false\" id=\"12\"");
			assertCall(printed, "run 11", 2, "| 2 | Testcase status for 1: failed !");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWrongApiKeyNoServerOrAnUntrustedServerFailsTheRun() throws Exception {
		Agent agent = new Agent(tmp);
		HttpServer server = VtaasServer.start(0, "other-key");
		// One session serves two runs: first against a server started with another key, then,
		// after stop, against a port nobody listens on; both must print the same message.
		String session = agent.session("vtaas", ":8091", ":" + server.getAddress().getPort());
		try {
			assertCall(agent.run(session, false), "run 11", 2, "| 2 | Not a 200 or 201 status code, check your configuration!");
		} finally {
			server.stop(0);
		}
		assertCall(agent.run(session, false), "run 11", 2, "| 2 | Not a 200 or 201 status code, check your configuration!");

		// an https server whose certificate nobody signed
		Path keystore = agent.demo.resolve("server.p12");
		// The certificate names localhost as subject and SAN, matching the host in the URL below,
		// so the host name cannot be why the connection fails. An exit code other than 0 from
		// keytool stops the test here.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.toString(),
				"-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the defaults; the server asks for no
		// client certificate.
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", exchange -> {
			// Length -1 sends 200 with no body, so any request that got through would see 200 and
			// the failure expected below must come before any response.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		https.start();
		try {
			String printed = agent.run("vtaas", "http://localhost:8091", "https://localhost:" + https.getAddress().getPort());
			assertCall(printed, "run 11", 2, "| 2 | Not a 200 or 201 status code, check your configuration!");
		} finally {
			https.stop(0);
		}
	}
}
