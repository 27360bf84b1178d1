// Stand-in for a TestOptimal server (it drives browsers through models; not to be had here). It
// listens on localhost at the port it is given and runs the model files of the folder it is given.
// A model file, named as the launcher's mbtFile, is plain text: "plugins: <names>" and one line per
// test case, "<test case>: <state>=<passed|failed> ...", its steps in order; lines with # are notes.
//   java standin.TestOptimalServer <port> <model folder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestOptimalServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("TestOptimal stand-in listening on http://localhost:" + args[0] + "/");
	}

	public static HttpServer start(int port, File modelFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		AtomicInteger executions = new AtomicInteger();
		server.createContext("/MbtSvr/", exchange -> {
			// the launcher sends its parameters in the path: /MbtSvr/app=..&action=..&..
			Map<String, String> request = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawPath().substring("/MbtSvr/".length()).split("&")) {
				String[] nameValue = pair.split("=", 2);
				request.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			String action = request.get("app") + "/" + request.get("action");
			if (action.equals("client/close")) {
				send(exchange, "{\"alertMessage\":\"ok\"}");
			} else if (action.equals("websvc/exec")) {
				send(exchange, execute(new File(modelFolder, String.valueOf(request.get("mbtFile"))), request, executions.incrementAndGet(), exchange));
			} else {
				send(exchange, new JSONObject().put("error", "unknown action " + action).toString());
			}
		});
		server.start();
		return server;
	}

	/** Runs the test cases of the model (only mCase when given) and answers the execution's stats. */
	private static String execute(File model, Map<String, String> request, int execId, HttpExchange exchange) throws IOException {
		if (!model.isFile()) {
			return new JSONObject().put("error", "model " + model.getName() + " not found").toString();
		}
		long start = System.currentTimeMillis();
		String plugins = "";
		JSONArray testcases = new JSONArray();
		for (String line : Files.readAllLines(model.toPath())) {
			int colon = line.indexOf(':');
			if (line.trim().startsWith("#") || colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			if (name.equals("plugins")) {
				plugins = line.substring(colon + 1).trim();
				continue;
			}
			if (!request.getOrDefault("mCase", "").isEmpty() && !request.get("mCase").equals(name)) {
				continue;
			}
			JSONArray steps = new JSONArray();
			String status = "passed";
			for (String step : line.substring(colon + 1).trim().split("\\s+")) {
				String[] stateStatus = step.split("=", 2);
				steps.put(new JSONObject().put("state", stateStatus[0]).put("status", stateStatus[1]));
				status = stateStatus[1].equals("passed") ? status : "failed";
			}
			testcases.put(new JSONObject().put("tcID", name).put("tcStatus", status).put("StepList", steps));
		}
		long end = System.currentTimeMillis();
		JSONObject stats = new JSONObject().put("modelExec", new JSONObject()
				.put("execID", execId)
				.put("browser", request.get("browser"))
				.put("plugins", plugins)
				.put("startTime", new Date(start).toString())
				.put("endTime", new Date(end).toString())
				.put("elapseTime", (end - start) + " ms")
				.put("urlReport", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/MbtSvr/app=webmbt&action=report&execID=" + execId));
		// an execution in which no test case ran has no tcList
		return (testcases.length() > 0 ? stats.put("tcList", testcases) : stats).toString();
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
