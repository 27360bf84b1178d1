// Stand-in for the VTaaS service (it runs a scenario against a web site and records a video; not
// to be had here). It listens on localhost at the port it is given and wants the API key it is
// given in the X-API-KEY header. A run fetches its target page and passes when the page holds the
// expected result of each action; the video is a small placeholder file.
//   java standin.VtaasServer <port> <API key>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VtaasServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("VTaaS stand-in listening on http://localhost:" + args[0]);
	}

	public static HttpServer start(int port, String apiKey) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Map<Integer, JSONObject> runs = new ConcurrentHashMap<Integer, JSONObject>();
		AtomicInteger runIds = new AtomicInteger();
		server.createContext("/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
				send(exchange, 401, "{\"error\":\"invalid API key\"}");
			} else if (exchange.getRequestMethod().equals("POST") && path.length == 2 && path[1].equals("run")) {
				JSONObject run;
				try (InputStream in = exchange.getRequestBody()) {
					run = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				int id = runIds.incrementAndGet();
				runs.put(id, run);
				send(exchange, 200, new JSONObject().put("status", new JSONObject().put("id", id)).toString());
			} else if (path.length == 3 && path[2].matches("\\d{1,9}") && runs.containsKey(Integer.valueOf(path[2]))) {
				JSONObject run = runs.get(Integer.valueOf(path[2]));
				if (path[1].equals("status")) {
					send(exchange, 200, new JSONObject().put("status", status(run)).toString());
				} else if (path[1].equals("video")) {
					send(exchange, 200, "placeholder video of run " + path[2] + ": " + run.getJSONObject("scenario").getString("name"));
				} else {
					send(exchange, 404, "{\"error\":\"not found\"}");
				}
			} else {
				send(exchange, 404, "{\"error\":\"not found\"}");
			}
		});
		server.start();
		return server;
	}

	/** running at the first request, then the outcome of the scenario on the target page. */
	private static JSONObject status(JSONObject run) {
		if (!run.has("polled")) {
			run.put("polled", true);
			return new JSONObject().put("state", "running");
		}
		String page;
		try (InputStream in = new URL(run.getString("url")).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return new JSONObject().put("state", "failed").put("doneSteps", new JSONArray()).put("reason", e.toString());
		}
		JSONArray doneSteps = new JSONArray();
		JSONObject verdict = new JSONObject().put("result", "pass");
		JSONArray actions = run.getJSONObject("scenario").getJSONArray("actions");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			doneSteps.put(new JSONObject().put("name", action.getString("action")).put("timestamp", System.currentTimeMillis()));
			String expected = action.getString("expectedResult");
			if (!page.contains(expected) && verdict.getString("result").equals("pass")) {
				verdict.put("result", "fail").put("reason", "expected result not found: " + expected);
			}
		}
		return new JSONObject().put("state", "terminated").put("doneSteps", doneSteps).put("verdict", verdict);
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
