/*
 * Stand-in for the global ban web API (under /api/) and Mojang's profile API (under /users/), on
 * loopback. Registered servers and Mojang accounts come from a JSON data file; players and bans
 * are kept in memory from the addBan requests it gets. Start: ApiServer <port> <data file>, then
 * point the plugin at it with -Dmgb.api=http://127.0.0.1:<port>/api/ -Dmgb.mojang=http://127.0.0.1:<port>/
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {
	private final HttpServer http;
	private final Seed seed;
	private final List<StoredPlayer> players = new ArrayList<StoredPlayer>();
	private final List<Ban> bans = new ArrayList<Ban>();

	public ApiServer(int port, File data) throws IOException {
		seed = new Gson().fromJson(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8), Seed.class);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = new ApiServer(Integer.parseInt(args[0]), new File(args[1])).getPort();
		System.out.println("API stand-in on http://127.0.0.1:" + port + "/ (-Dmgb.api=http://127.0.0.1:" + port + "/api/ -Dmgb.mojang=http://127.0.0.1:" + port + "/)");
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 204 : 200, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
			query.put(URLDecoder.decode(keyValue[0], "UTF-8"), value.isEmpty() ? null : value);
		}
		return query;
	}

	private String answer(String path, Map<String, String> query) {
		// Never answers 429, unlike Mojang's profile API, which rate-limits requests.
		if (path.startsWith("/users/profiles/minecraft/")) {
			for (Account account : seed.accounts)
				if (account.name.equalsIgnoreCase(path.substring("/users/profiles/minecraft/".length()))) {
					JsonObject profile = new JsonObject();
					profile.addProperty("id", account.uuid.replace("-", ""));
					profile.addProperty("name", account.name);
					return profile.toString();
				}
			return null;
		}
		Registered server;
		StoredPlayer player;
		switch (path) {
			case "/api/checkUUID.php":
				if ((server = server(query.get("uuid"))) == null)
					return result(null);
				JsonObject data = new JsonObject();
				data.addProperty("serverId", seed.servers.indexOf(server) + 1);
				data.addProperty("serverName", server.name);
				data.addProperty("serverIp", server.address);
				return result(data);
			case "/api/playerFromUUID.php":
				for (StoredPlayer p : players)
					if (p.uuid.equals(query.get("uuid")) && p.online.equals(query.get("online"))) {
						data = new JsonObject();
						data.addProperty("playerId", p.id);
						data.addProperty("playerName", p.name);
						data.addProperty("playerIp", p.ip);
						return result(data);
					}
				return result(null);
			case "/api/getBanFromId.php":
				JsonArray found = new JsonArray();
				for (Ban ban : bans)
					if (String.valueOf(ban.player.id).equals(query.get("id")) && ban.player.uuid.equals(query.get("uuid"))) {
						data = new JsonObject();
						data.addProperty("banId", bans.indexOf(ban) + 1);
						data.addProperty("serverId", seed.servers.indexOf(ban.server) + 1);
						data.addProperty("serverName", ban.server.name);
						data.addProperty("serverIp", ban.server.address);
						data.addProperty("banReason", ban.reason);
						data.addProperty("banDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ban.date));
						found.add(data);
					}
				return result(found);
			case "/api/addBan.php":
				if ((server = server(query.get("serverUUID"))) == null)
					return result(null);
				if ("0".equals(query.get("playerId"))) {
					player = new StoredPlayer();
					player.id = players.size() + 1;
					player.name = query.get("playerName");
					player.uuid = query.get("playerUUID");
					player.online = query.get("online");
					players.add(player);
				} else if ((player = player(query.get("playerId"))) == null)
					return result(null);
				if (query.get("playerIp") != null)
					player.ip = query.get("playerIp");
				Ban ban = new Ban();
				ban.server = server;
				ban.player = player;
				ban.reason = query.get("banReason");
				ban.date = new Date();
				bans.add(ban);
				return result(new JsonObject());
		}
		return result(null);
	}

	private static String result(JsonElement data) {
		JsonObject result = new JsonObject();
		result.addProperty("success", data != null);
		if (data != null)
			result.add("data", data);
		return result.toString();
	}

	private Registered server(String key) {
		for (Registered server : seed.servers)
			if (server.key.equalsIgnoreCase(key))
				return server;
		return null;
	}

	private StoredPlayer player(String id) {
		for (StoredPlayer player : players)
			if (String.valueOf(player.id).equals(id))
				return player;
		return null;
	}

	private static class Seed {
		List<Registered> servers;
		List<Account> accounts;
	}

	private static class Registered {
		String key;
		String name;
		String address;
	}

	private static class Account {
		String name;
		String uuid;
	}

	private static class StoredPlayer {
		int id;
		String name;
		String uuid;
		String online;
		String ip;
	}

	private static class Ban {
		Registered server;
		StoredPlayer player;
		String reason;
		Date date;
	}
}
