package stubserver;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, for the tests and the start command. It serves a
 * content folder that its caller names:
 * - the entitlement server (/entitlement/): users, their passwords and entitlements from
 *   users.json in the content folder; it issues tickets and tokens, refuses a wrong password or
 *   an unknown ticket or token, and records device registrations and token renewals. A request
 *   for entitlements without a token gets those of the user "anonymous", refused if none;
 * - the distribution server (/distribution/): the files of the content folder, such as
 *   catalog.json and previews/<folioId>.png, counting the requests for each;
 * - the analytics collector (/analytics/): it keeps each JSON event it receives.
 */
public class StandInServer {
	public final List<String> deviceRegistrations = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> tokenRenewals = Collections.synchronizedList(new ArrayList<String>());
	public final List<JSONObject> analyticsEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final Map<String, Integer> fileRequests = new ConcurrentHashMap<String, Integer>();

	private final File _content;
	private final HttpServer _server;
	private final Map<String, String> _tickets = new ConcurrentHashMap<String, String>();
	private final Map<String, String> _tokens = new ConcurrentHashMap<String, String>();

	/**
	 * Listens on this machine at the port of the given server address.
	 */
	public StandInServer(File content, String serverUrl) throws IOException {
		_content = content;
		_server = HttpServer.create(new InetSocketAddress("localhost", new URL(serverUrl).getPort()), 0);
		_server.createContext("/entitlement/", new JsonHandler() {
			@Override
			JSONObject answer(String call, JSONObject request) throws IOException, JSONException {
				return entitlement(call, request);
			}
		});
		_server.createContext("/analytics/", new JsonHandler() {
			@Override
			JSONObject answer(String call, JSONObject request) {
				analyticsEvents.add(request);
				return new JSONObject();
			}
		});
		_server.createContext("/distribution/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().substring("/distribution/".length());
				fileRequests.merge(name, 1, Integer::sum);
				File file = file(name);
				send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
			}
		});
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public File file(String name) {
		return new File(_content, name);
	}

	private JSONObject entitlement(String call, JSONObject request) throws IOException, JSONException {
		if (call.equals("signIn")) {
			JSONObject user = users().optJSONObject(request.optString("userName"));
			if (user == null || !user.optString("password").equals(request.optString("password"))) {
				return null;
			}
			String ticket = UUID.randomUUID().toString();
			_tickets.put(ticket, request.getString("userName"));
			return new JSONObject().put("ticket", ticket).put("token", issueToken(ticket));
		} else if (call.equals("renewToken")) {
			String ticket = request.optString("ticket");
			if (!_tickets.containsKey(ticket)) {
				return null;
			}
			tokenRenewals.add(ticket);
			return new JSONObject().put("token", issueToken(ticket));
		} else if (call.equals("registerDevice")) {
			deviceRegistrations.add(request.optString("deviceId"));
			return new JSONObject();
		} else if (call.equals("entitlements")) {
			String userName = request.has("token") ? _tokens.get(request.getString("token")) : "anonymous";
			if (userName == null || !users().has(userName)) {
				return null;
			}
			JSONArray entitlements = users().getJSONObject(userName).optJSONArray("entitlements");
			return new JSONObject().put("entitlements", entitlements == null ? new JSONArray() : entitlements);
		}
		return null;
	}

	private String issueToken(String ticket) {
		String token = UUID.randomUUID().toString();
		_tokens.put(token, _tickets.get(ticket));
		return token;
	}

	private JSONObject users() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file("users.json").toPath()), "UTF-8"));
	}

	/**
	 * Answers a JSON request with JSON, or 403 where answer gives null.
	 */
	private abstract static class JsonHandler implements HttpHandler {
		abstract JSONObject answer(String call, JSONObject request) throws IOException, JSONException;

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath();
				String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), "UTF-8");
				JSONObject response = answer(path.substring(path.lastIndexOf('/') + 1), new JSONObject(body.isEmpty() ? "{}" : body));
				send(exchange, response == null ? 403 : 200, response == null ? new byte[0] : response.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				send(exchange, 400, new byte[0]);
			}
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}
}
