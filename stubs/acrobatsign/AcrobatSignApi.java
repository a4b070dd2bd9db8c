/*
 * Stand-in for the Acrobat Sign REST API v6, which can't be reached from here: a small working
 * replacement of the calls that AcrobatSignHelperMethodsImpl makes, served by the JDK's HttpServer
 * on loopback, its state in memory. Used by the tests and by the README's example.
 */
package acrobatsign;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class AcrobatSignApi {

	/** Uploaded files by transient document id. */
	public final Map<String, byte[]> transientDocuments = new ConcurrentHashMap<>();
	/** Widgets ({id, name, url}) by the email of the API user that created them. */
	public final Map<String, List<JsonObject>> userWidgets = new ConcurrentHashMap<>();
	/** Transient document id of each widget, by widget id. */
	public final Map<String, String> widgetDocuments = new ConcurrentHashMap<>();
	/** Agreements ({transientDocumentId, name, signers}) by agreement id. */
	public final Map<String, JsonObject> agreements = new ConcurrentHashMap<>();

	private final String integrationKey;
	private final HttpServer server;

	public AcrobatSignApi(int port, String integrationKey) throws IOException {
		this.integrationKey = integrationKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/rest/v6/", this::handle);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Serves on the port given until stopped, accepting the integration key given. */
	public static void main(String[] args) throws IOException {
		System.out.println("Acrobat Sign stand-in at " + new AcrobatSignApi(Integer.parseInt(args[0]), args[1]).url());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String apiUser = exchange.getRequestHeaders().getFirst("x-api-user");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!("Bearer " + integrationKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))
				|| apiUser == null || !apiUser.startsWith("email:")) {
			answer(exchange, 401, error("INVALID_ACCESS_TOKEN", "Access token provided is invalid or has expired"));
			return;
		}
		String user = apiUser.substring("email:".length());
		String id = UUID.randomUUID().toString();
		JsonObject answer = new JsonObject();
		switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
		case "POST /api/rest/v6/transientDocuments":
			// Uploads are kept until the server stops, whereas Acrobat Sign lets transient
			// documents expire after seven days.
			transientDocuments.put(id, filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
			answer.addProperty("transientDocumentId", id);
			answer(exchange, 201, answer);
			return;
		case "GET /api/rest/v6/widgets":
			JsonArray list = new JsonArray();
			userWidgets.getOrDefault(user, List.of()).forEach(list::add);
			answer.add("userWidgetList", list);
			answer(exchange, 200, answer);
			return;
		case "POST /api/rest/v6/widgets":
		case "POST /api/rest/v6/agreements":
			JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			// Only the first fileInfos entry is read, whereas the Acrobat Sign API accepts several
			// documents there.
			String documentId = request.getAsJsonArray("fileInfos").get(0).getAsJsonObject()
					.get("transientDocumentId").getAsString();
			if (!transientDocuments.containsKey(documentId)) {
				answer(exchange, 404, error("INVALID_TRANSIENT_DOCUMENT_ID", "The transient document ID is invalid"));
				return;
			}
			JsonObject kept = new JsonObject();
			if (exchange.getRequestURI().getPath().endsWith("/widgets")) {
				kept.addProperty("id", id);
				kept.add("name", request.get("name"));
				kept.addProperty("url", url() + "/public/esignWidget?wid=" + id);
				userWidgets.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(kept);
				widgetDocuments.put(id, documentId);
			} else {
				JsonArray signers = new JsonArray();
				// Members of every participant set are merged into one list of emails, dropping
				// the role and order that the API keeps for each set.
				request.getAsJsonArray("participantSetsInfo").forEach(set -> set.getAsJsonObject()
						.getAsJsonArray("memberInfos").forEach(member -> signers.add(member.getAsJsonObject().get("email"))));
				kept.addProperty("transientDocumentId", documentId);
				kept.add("name", request.get("name"));
				kept.add("signers", signers);
				agreements.put(id, kept);
			}
			answer.addProperty("id", id);
			answer(exchange, 201, answer);
			return;
		default:
			answer(exchange, 404, error("NOT_FOUND", "No such call"));
		}
	}

	/** The content of the multipart/form-data part named "File". */
	private static byte[] filePart(String contentType, byte[] body) {
		String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(delimiter))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"File\"")) {
				return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return new byte[0];
	}

	private static JsonObject error(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error;
	}

	private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
