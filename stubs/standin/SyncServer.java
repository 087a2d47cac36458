/*
 * Sync server stand-in for https://sync.example, which can't be had here. It answers over HTTPS on
 * port 443 with the key that javax.net.ssl.keyStore names; settings, not code, point the name at
 * this machine (a hosts file and a trust store). It takes friend invitations at
 * /sync/v2/send_recommendation: it checks their JSON, keeps each one it accepts in its outbox, and
 * refuses with 400 one whose address is not an email. Notices are an ad service: it serves the
 * notice it holds at /sync/v2/notices/<uuid> to each device until that device posts {"seen": id}
 * there, and serves the notice's icon.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SyncServer implements Closeable {

	public static final String ROOT = "https://sync.example/sync/v2/";

	/** The invitations accepted, as their JSON came. */
	public final List<JSONObject> outbox = new CopyOnWriteArrayList<JSONObject>();
	/** The X-User-Profile header of each device's last notice request, by uuid. */
	public final Map<String, String> profiles = new ConcurrentHashMap<String, String>();
	/** The devices that acknowledged the notice held. */
	public final Set<String> seen = ConcurrentHashMap.newKeySet();

	private volatile JSONObject notice;
	private volatile byte[] icon;
	private final HttpsServer server;

	public SyncServer() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/sync/v2/send_recommendation", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					JSONObject invitation = new JSONObject(body(exchange));
					JSONObject to = invitation.getJSONObject("to");
					boolean valid = !invitation.getString("app").isEmpty() && !invitation.getString("from").isEmpty()
							&& !to.getString("name").isEmpty()
							&& to.getString("address").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
					if (valid) outbox.add(invitation);
					reply(exchange, valid ? 200 : 400, valid ? "{\"status\":\"sent\"}" : "{\"error\":\"invalid\"}");
				} catch (Exception e) {
					reply(exchange, 400, "{\"error\":\"malformed\"}");
				}
			}
		});
		server.createContext("/sync/v2/notices/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String uuid = exchange.getRequestURI().getPath().substring("/sync/v2/notices/".length());
				JSONObject held = notice;
				if (exchange.getRequestMethod().equals("GET")) {
					profiles.put(uuid, String.valueOf(exchange.getRequestHeaders().getFirst("X-User-Profile")));
					if (held == null || seen.contains(uuid)) reply(exchange, 204, null);
					else reply(exchange, 200, held.toString());
					return;
				}
				try {
					boolean known = held != null && new JSONObject(body(exchange)).getString("seen").equals(held.getString("id"));
					if (known) seen.add(uuid);
					reply(exchange, known ? 200 : 400, "{}");
				} catch (Exception e) {
					reply(exchange, 400, "{}");
				}
			}
		});
		server.createContext("/sync/v2/icons/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, icon.length);
				exchange.getResponseBody().write(icon);
				exchange.close();
			}
		});
		server.start();
	}

	/** Holds a notice for every device, with an icon of one colour. */
	public void hold(String id, String destination, String content, int iconRgb) throws Exception {
		icon = Peer.jpeg(iconRgb);
		seen.clear();
		notice = new JSONObject().put("id", id).put("destination", destination).put("content", content)
				.put("destination_icon", ROOT + "icons/" + id + ".jpg");
	}

	public void close() {
		server.stop(0);
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json == null ? new byte[0] : json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, json == null ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
